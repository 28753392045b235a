/*
 * Drives the welcome tutorial in the setup wizard: getUiPage builds a splash page and then a
 * tutorial page, but only while the engine is ACTIVE, which enabling sets when the welcome wizard
 * is still needed. mCurrentStep is shared between getUiPage and the page callbacks. The splash
 * refresh moves it to the tutorial step. The tutorial's primary button resets it and drops the
 * state to ENABLED, after which no page is returned.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.Context;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardPage;

/**
 * Tutorial Engine.
 **/
public class TutorialEngine extends GenericEngine {
    private static final String DTAG = "TutorialEngine";

    enum TutorialStep {
        Splash,
        Tutorial
    }

    /**
     * Begins at Splash and is reset to Splash by both tutorial buttons, so each showing starts
     * from the splash page.
     */
    private TutorialStep mCurrentStep = TutorialStep.Splash;

    public TutorialEngine() {
    }

    @Override
    public void setEnabled(boolean state) {
        super.setEnabled(state);
        if (state) {
            // ACTIVE is the only state in which getUiPage returns a page; ENABLED keeps the engine
            // on without one.
            if (ApplicationSettings.getNeedWelcomeWizard()) {
                setState(State.ACTIVE);
            } else {
                setState(State.ENABLED);
            }
        } else {
           setState(State.DISABLED);
        }
    }

    @Override
    public SetupWizardPage getUiPage() {
        if (getState() != State.ACTIVE) return null;

        Context ctx = getContext();

        final SetupWizardPage page = new SetupWizardPage();

        page.hideHeader = true;
        if (mCurrentStep == TutorialStep.Splash) {
            page.mode = SetupWizardPage.SetupWizardMode.SPLASH;
            page.hideFooter = false;
            page.background = ctx.getResources().getIdentifier(
                    "bg_splash", "drawable", ctx.getPackageName());
            page.image = ctx.getResources().getIdentifier(
                    "ic_splash_logo", "drawable", ctx.getPackageName());
            page.title = ctx.getString(R.string.app_name);
            page.onRefresh = new Runnable() {
                @Override
                public void run() {
                    // Changing the step makes the next getUiPage call build the tutorial page
                    // instead of the splash page.
                    mCurrentStep = TutorialStep.Tutorial;
                    updateUI();
                }
            };
        } else {
            page.mode = SetupWizardPage.SetupWizardMode.TUTORIAL;
            page.primaryButton = page.new SetupWizardButton(
                    "", new Runnable() {
                @Override
                public void run() {
                    mCurrentStep = TutorialStep.Splash;
                    // Leaving ACTIVE makes every later getUiPage call return null, which ends the
                    // tutorial.
                    setState(State.ENABLED);
                    updateUI();
                }
            });
            page.secondaryButton = page.new SetupWizardButton(
                    "", new Runnable() {
                @Override
                public void run() {
                    // Only resets the step; the state stays ACTIVE and no UI update is requested
                    // here.
                    mCurrentStep = TutorialStep.Splash;
                }
            });
        }
        return page;
    }
}
