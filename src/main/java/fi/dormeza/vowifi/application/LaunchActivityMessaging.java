/*
 * Messaging launcher entry point that opens RecentsActivity through the shared LaunchActivity
 * routing.
 */
package fi.dormeza.vowifi.application;

import fi.dormeza.vowifi.application.recents.RecentsActivity;

/**
 * Activity used by messaging launcher
 */

public class LaunchActivityMessaging extends LaunchActivity {
    @Override
    protected Class<?> resolveClass() {
        return RecentsActivity.class;
    }
}
