/*
 * Holds the broadcast action and extra keys for useragent and registration state changes;
 * Useragent sends this broadcast with all three extras set.
 */
package fi.dormeza.vowifi.application.engine;

/**
 * State change notification.
 */
public class ServiceStateApiIntents {

    /**
     * Useragent state/ registration state changed.
     */
    public static final String SERVICE_STATE_CHANGED = "fi.dormeza.rcs.SERVICE_STATE_CHANGED";

    public static final String EXTRA_USERAGENT_STATE = "USERAGENT_STATE";
    public static final String EXTRA_REGISTRATION_STATE = "REGISTRATION_STATE";
    public static final String EXTRA_FAILURE_REASON = "FAILURE_REASON";

}
