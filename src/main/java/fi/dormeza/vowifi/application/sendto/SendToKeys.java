/*
 * Bundle keys, prefixed with the package name, shared by the activity and the fragment.
 */
package fi.dormeza.vowifi.application.sendto;

final class SendToKeys {
    // keys for the data Bundle
    static final String KEY_TEXT_MESSAGE = "fi.dormeza.vowifi.application.sendto.TEXT_MESSAGE";
    static final String KEY_FILE_URIS = "fi.dormeza.vowifi.application.sendto.FILE_URIS";
}
