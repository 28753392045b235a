/*
 * Hosts the in-call screen: it shows over the lock screen, keeps the primary call, secondary call
 * and video fragments in step with CallManager, and finishes itself when no calls remain. While
 * resumed it is registered as a CallManager listener. Each onCallUpdate refreshes the proximity
 * fragment, schedules a delayed finish when the call count reaches zero, and reruns
 * updateFragments, which creates fragments on demand and shows or hides them with transactions.
 * The video fragment swaps places with the primary call fragment, and button presses arrive
 * through ICallActionListener. mFinishTask guards finishing so a scheduled finish is posted once.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import fi.dormeza.vowifi.BuildConfig;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ConfigUtils;
import fi.dormeza.vowifi.application.engine.CallManager;

public class IpCallActivity extends AppCompatActivity implements CallManager.ICallManager, ICallActionListener {

    private static final String DLOG_TAG = "IpCallActivity";

    private final Handler mHandler = new Handler();

    /**
     * Found once in onCreate by id and never created here, unlike the three fragments below, which
     * the ensure methods look up or add on each updateFragments.
     */
    private IpCallManagementFragment mManagementFragment;

    private IpCallFragment mIpCallFragment;

    private IpSecondaryCallFragment mSecondaryCallFragment;

    private IpCallVideoFragment mVideoFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DLOG_TAG, "onCreate");

        setContentView(R.layout.ip_call_activity);

        final Intent intent = getIntent();
        // An intent carrying finishActivity=true asks this instance to finish; the rest of
        // onCreate still runs afterwards.
        if (intent.getBooleanExtra("finishActivity", false)) {
            doFinish();
        }

        // Also called in onResume, so the lock-screen window flags are reapplied each time the
        // activity comes to the front.
        unlockScreen();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.voip_background_start));

            if (ConfigUtils.getUseLightStatusBar()) {
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        mManagementFragment = findFragment(R.id.ip_call_management_fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(DLOG_TAG, "onResume");

        unlockScreen();
        updateFragments();
        updateProximityUiVisibility();
        // Registered after the UI is brought up to date and removed in onPause, so call updates
        // are listened for only between onResume and onPause.
        CallManager.addListener(this);

        if(BuildConfig.DEBUG) {
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Log.d(DLOG_TAG, "displayMetrics: " + displayMetrics.toString());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(DLOG_TAG, "onPause");
        CallManager.removeListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the call fragment first, then the management fragment; only if neither
        // consumes it is the activity finished, through the same once-only posted task as other
        // finishes.
        if (mIpCallFragment != null && mIpCallFragment.onBackPressed()) {
            Log.d(DLOG_TAG, "onBackPressed - call fragment handles this");
            return;
        }
        if (mManagementFragment != null && mManagementFragment.onBackPressed()) {
            Log.d(DLOG_TAG, "onBackPressed - management fragment handles this");
            return;
        }

        Log.d(DLOG_TAG, "onBackPressed - finishing activity");
        finishAfter(0);
    }

    /**
     * Non-null once a finish has been scheduled and never reset, so finishAfter posts at most one
     * task per instance and updateFragments stops finishing directly; onDestroy removes it if
     * still pending.
     */
    private Runnable mFinishTask = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(DLOG_TAG, "onDestroy");
        if (mFinishTask != null) {
            mHandler.removeCallbacks(mFinishTask);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        Log.d(DLOG_TAG, "onKeyDown kc: " + keyCode);
        boolean result = false;
        // Volume keys are consumed and routed to CallManager, so the default handling in super
        // never sees them; other keys fall through.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            result = true;
            CallManager.handleVolumeKeyDown();
        } else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            result = true;
            CallManager.handleVolumeKeyUp();
        }

        return result || super.onKeyDown(keyCode, event);
    }

    private void doFinish() {
        // On Lollipop and later the task is also removed from the recent tasks list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    private void updateFragments() {
        Log.d(DLOG_TAG, "updateFragments start");

        // Once finishing, no fragments are created, shown or hidden.
        if (isFinishing()) {
            Log.d(DLOG_TAG, "updateFragments activity is in finishing state finishing");
            return;
        }

        if (!CallManager.hasCalls()) {
            // With no calls, finish at once unless a finish is already scheduled, which lets the
            // delay set by onCallUpdate run its course.
            if (mFinishTask == null) {
                doFinish();
            }
            Log.d(DLOG_TAG, "mFinishTask running just return");
            return;
        }

        // The primary fragment is always ensured; the secondary one exists only with more than one
        // call, and video only when video is active, so mVideoFragment may stay null.
        ensurePrimaryCallFragment();
        ensureSecondaryCallFragment();
        ensureVideoCallFragement(false);

        // Example: incoming video active and outgoing inactive shows video with full=false; both
        // active give full=true.
        if (mVideoFragment != null && (CallManager.isIncomingVideoActive() || CallManager.isOutgoingVideoActive())) {
            activateVideo(CallManager.isIncomingVideoActive() && CallManager.isOutgoingVideoActive());
        } else if (mVideoFragment != null && (!CallManager.isIncomingVideoActive()) && (!CallManager.isOutgoingVideoActive())) {
            deactivateVideo();
        }

        // The secondary call view is shown only while a secondary call exists and no call is
        // incoming; otherwise it is hidden and the primary call fragment is shown.
        if (CallManager.getSecondaryCall() != null && CallManager.getIncomingCall() == null) {
            if (mSecondaryCallFragment != null && !mSecondaryCallFragment.isVisible()) {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .show(mSecondaryCallFragment)
                        .show(mIpCallFragment)
                        .commit();
            }
        } else if (mSecondaryCallFragment != null && mSecondaryCallFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().
                    hide(mSecondaryCallFragment).
                    show(mIpCallFragment).
                    commit();
        }

        Log.d(DLOG_TAG, "updateFragments end");
    }

    private void unlockScreen() {
        try {
            final Window window = getWindow();
            // Dismiss keyguard, show when locked, turn the screen on and keep it on; on O_MR1 and
            // later the activity-level setters are used as well. Any exception is logged so
            // onCreate and onResume continue.
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
        } catch (final Exception e) {
            Log.e(DLOG_TAG, "unlockScreen", e);
        }
    }

    private void finishAfter(final int milliseconds) {
        Log.d(DLOG_TAG, "finishAfter");
        if (mFinishTask != null) {
            return;
        }
        // When it runs, the task moves to the back only if CallManager still reports zero calls,
        // then finishes either way.
        mFinishTask = new Runnable() {
            @Override
            public void run() {
                Log.d(DLOG_TAG, "finishAfter - RUN");
                if (CallManager.count() == 0) {
                    moveTaskToBack(true);
                }
                doFinish();
            }
        };
        // Posted even for 0 ms, so the finish runs after the current message rather than inside
        // the caller.
        mHandler.postDelayed(mFinishTask, milliseconds);
    }

    private void updateProximityUiVisibility() {
        Log.d(DLOG_TAG, "updateProximityUiVisibility");

        final IpCallProximityFragment fragment = findFragment(R.id.ip_call_proximity_fragment);
        if (fragment != null) {
            // Proximity handling stays enabled while CallManager reports calls of either kind,
            // hasCalls or hasCSCalls.
            if (CallManager.hasCalls() || CallManager.hasCSCalls()) {
                fragment.enable();
            } else {
                fragment.disable();
            }
        } else {
            Log.d(DLOG_TAG, "Fragment is NULL");
        }
    }

    @Override
    public void onCallUpdate() {
        Log.d(DLOG_TAG, "onCallUpdate");
        updateProximityUiVisibility();
        if (CallManager.count() == 0) {
            // Delayed by 600 ms; updateFragments below then sees mFinishTask set and does not
            // finish immediately.
            finishAfter(600);
        }
        if (!isFinishing()) {
            updateFragments();
        }
    }

    @Nullable
    private <T extends Fragment> T findFragment(@IdRes final int id) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(id);
        if (fragment != null) {
            return (T) fragment;
        }
        return null;
    }

    private void ensureVideoCallFragement(final boolean fromButton) {
        // fromButton forces the fragment into existence before CallManager reports video; a new
        // fragment is added hidden and shown later by activateVideo.
        if (fromButton || CallManager.isIncomingVideoActive() || CallManager.isOutgoingVideoActive()) {
            mVideoFragment = findFragment(R.id.ipcall_content_fragment_container);
            if (mVideoFragment == null) {
                mVideoFragment = IpCallVideoFragment.newInstance();
                if (mVideoFragment != null) {
                    getSupportFragmentManager().beginTransaction().
                            replace(R.id.ipcall_content_fragment_container, mVideoFragment).
                            hide(mVideoFragment).
                            commit();
                }
            }
        }
    }

    private void ensureSecondaryCallFragment() {
        // The secondary fragment is added hidden; updateFragments decides when to show it.
        if (CallManager.count() > 1) {
            mSecondaryCallFragment = findFragment(R.id.ipcall_secondary_call_fragment_container);
            if (mSecondaryCallFragment == null) {
                mSecondaryCallFragment = IpSecondaryCallFragment.newInstance();
                getSupportFragmentManager().beginTransaction().
                        replace(R.id.ipcall_secondary_call_fragment_container, mSecondaryCallFragment).
                        hide(mSecondaryCallFragment).
                        commit();
            }
        }
    }

    private void ensurePrimaryCallFragment() {
        // Looking up by container first reuses a fragment the manager already holds, such as one
        // restored after recreation, instead of adding a second.
        mIpCallFragment = findFragment(R.id.ipcall_active_call_fragment_container);
        if (mIpCallFragment == null) {
            mIpCallFragment = IpCallFragment.newInstance();
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.ipcall_active_call_fragment_container, mIpCallFragment).
                    commit();
        }
    }

    private void activateVideo(final boolean full) {
        if (!mVideoFragment.isVisible()) {
            // Video replaces the primary call view; the fragment is activated only in runOnCommit,
            // after the transaction showing it has been committed.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .show(mVideoFragment)
                    .hide(mIpCallFragment)
                    .runOnCommit(new Runnable() {
                        @Override
                        public void run() {
                            mVideoFragment.activate(full);
                        }
                    })
                    .commit();
        }
    }

    private void deactivateVideo() {
        if (mVideoFragment.isVisible()) {
            // Reverse of activateVideo: deactivate runs after the hide has been committed.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .hide(mVideoFragment)
                    .show(mIpCallFragment)
                    .runOnCommit(new Runnable() {
                        @Override
                        public void run() {
                            mVideoFragment.deactivate();
                        }
                    })
                    .commit();
        }
    }

    @Override
    public void onManagementButtonClicked() {
        mManagementFragment.show();
    }

    @Override
    public void onVideoEnableButtonClicked() {
        // Passing true creates the video fragment even when CallManager reports no active video; a
        // button start always uses full=true.
        ensureVideoCallFragement(true);
        Log.d(DLOG_TAG, "onVideoEnableButtonClicked mVideoFragment: " + (mVideoFragment != null));
        if (mVideoFragment != null && !mVideoFragment.isVisible()) {
            activateVideo(true);
        } else {
            Log.w(DLOG_TAG, "onVideoEnableButtonClicked null/non-visible");
        }
    }

    @Override
    public void onVideoDisableButtonClicked() {
        // The fragment is ensured first so the visibility check has something to inspect; a
        // missing or hidden fragment is only logged.
        ensureVideoCallFragement(true);
        Log.d(DLOG_TAG, "onVideoDisableButtonClicked mVideoFragment: " + (mVideoFragment != null));
        if (mVideoFragment != null && mVideoFragment.isVisible()) {
            deactivateVideo();
        } else {
            Log.w(DLOG_TAG, "onVideoDisableButtonClicked null/non-visible");
        }
    }

}
