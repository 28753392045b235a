package fi.dormeza.vowifi.application;

/**
 * Activity used by main launcher
 */

public class LaunchActivityMain extends LaunchActivity {
    @Override
    protected Class<?> resolveClass() {
        // The main launcher's default target is MainActivity.
        return MainActivity.class;
    }
}
