/*
 * Plain data holder that describes one setup wizard page and its buttons through public fields
 * that callers fill in directly. No logic runs here; image and background default to 0 and
 * waitingTimeoutMs to -1 unless they are set.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.content.Intent;

public class SetupWizardPage {
    static final int ON_REFRESH_RUN_DELAY_MS = 2000;
    public String title;
    public String description;
    public String data;
    public int image = 0;
    public SetupWizardMode mode;
    public int background = 0;
    public int waitingTimeoutMs = -1;
    public SetupWizardButton primaryButton;
    public SetupWizardButton secondaryButton;
    public SetupWizardButton actionButton1;
    public SetupWizardButton actionButton2;
    public Runnable onRefresh;
    public boolean hideHeader;
    public boolean hideFooter;

    /**
     * This is a non-static inner class, so each button is created from a page instance, for
     * example page.new SetupWizardButton(title, action).
     */
    public class SetupWizardButton {
        static public final int STYLE_NORMAL = 0;
        static public final int STYLE_POSITIVE = 1;
        static public final int STYLE_NEGATIVE = 2;
        public String title;
        public int style;
        public Intent intent;
        public Runnable action;

        public SetupWizardButton() {}
        public SetupWizardButton(String title, Runnable action) {
            this.title = title;
            this.action = action;
        }
    }

    public enum SetupWizardMode {
        WAITING, ERROR,
        MSISDN, PIN, PASSWORD, MANUAL_CFG, TUTORIAL, SPLASH,
    }
}
