/*
 * Callbacks for the call screen's management and video buttons.
 */
package fi.dormeza.vowifi.application.ipcall;

interface ICallActionListener {
    void onManagementButtonClicked();
    void onVideoEnableButtonClicked();
    void onVideoDisableButtonClicked();
}
