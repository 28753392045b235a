package fi.dormeza.vowifi.application.contacthandling;

/**
 * Interface to implement when capability changes must be notified.
 */
public interface ICapabilityListener {
    /**
     * Called with the contact whose capabilities changed.
     */
    void capabilitiesUpdated(Contact c);
}
