/*
 * Callbacks asking a chat screen to refresh its buttons and chat information.
 */
package fi.dormeza.vowifi.application.messaging;

/*package*/ interface IChatActivity
{
	void updateButtons();

	void updateChatInformation();
}
