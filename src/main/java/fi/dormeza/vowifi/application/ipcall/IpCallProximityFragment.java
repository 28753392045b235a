/*
 * Covers the call screen with a black layout that absorbs touches while the proximity sensor
 * reports something near, and removes the cover when it moves away. The sensor listener is
 * registered in onResume and dropped in onPause. Each reading is ignored unless enable() has been
 * called. A near reading sets the window to fullscreen and shows this fragment through a fragment
 * transaction, and a far reading reverses both. After disable(), the next sensor event puts the
 * title bar back and hides the cover if it was up. The instance is retained across configuration
 * changes, so its flags survive them.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import fi.dormeza.vowifi.BuildConfig;
import fi.dormeza.vowifi.R;

import java.util.List;

public class IpCallProximityFragment extends Fragment
{
    private static final String DLOG_TAG = "IpCallProximityFragment";

    /**
     * Near/far cut-off compared with the sensor reading, which Android reports in centimeters for
     * proximity sensors; readings at or below it can count as near.
     */
    private static final float PROXIMITY_THRESHOLD = 3.0f;
    /**
     * Default proximity sensor fetched once in onCreate; getDefaultSensor gives null when the
     * device has none.
     */
    private Sensor mProximity = null;
    /**
     * Set only by enable() and disable(); while false, sensor events do nothing but undo a cover
     * that is still up.
     */
    private boolean mIsEnabled = false;
    /**
     * True while a near reading has the cover shown, so the disabled path knows whether there is
     * anything to undo.
     */
    private boolean mIsActivated = false;
    /**
     * Last reading seen, used only so evaluateDistance logs a reading when it changes rather than
     * on every repeated event.
     */
    private float mCurrentDistance = 0;
    private SensorManager mSensorManager;

    private final SensorEventListener mProximityDetector = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // When disabled, the title bar and call UI are restored only if a near reading had
            // hidden them. The flag is then cleared, except when the activity is gone, in which
            // case the next event tries again.
            if (!mIsEnabled)
            {
                // Fragment is not enabled or it has been disabled
                if (mIsActivated)
                {
                    // Reveal hidden UIs
                    if (getActivity() == null)
                    {
                        return;
                    }
                    setTitlebarVisibility(View.VISIBLE);
                    setIpCallUiVisibility(View.VISIBLE);
                }
                mIsActivated = false;
                return;
            }

            // Events from any other sensor type are ignored.
            int sensorType = event.sensor.getType();
            if (sensorType == Sensor.TYPE_PROXIMITY)
            {
                // Make the the Ip call UI black
                if (getActivity() == null)
                {
                    return;
                }

                // Near maps to INVISIBLE for the call UI, which shows this black cover. For
                // example, a reading of 0 on a sensor with range 5 gives activate true, sets
                // fullscreen and shows the cover.
                boolean activate = evaluateDistance(event.values[0], event.sensor.getMaximumRange());
                int visibility = (activate ? View.INVISIBLE : View.VISIBLE);

                mIsActivated = activate;
                setTitlebarVisibility(visibility);
                setIpCallUiVisibility(visibility);
            }
        }

        // A reading is near only when it lies in 0..PROXIMITY_THRESHOLD and is also below the
        // sensor's maximum range. So 0 with max 5 is near, 5 with max 5 is far, 3 with max 8 is
        // near, and 1 with max 1 is far because it equals the maximum.
        boolean evaluateDistance(float curr, float max)
        {
            if (mCurrentDistance != curr)
            {
                mCurrentDistance = curr;
                Log.d(DLOG_TAG, "evaluateDistance curr: " + curr +
                                " max: " + max +
                                " Manuf: " + Build.MANUFACTURER +
                                " mod: " + Build.MODEL +
                                " prod: " + Build.PRODUCT);
            }

            // Near only when within the threshold and smaller than the sensor's max range
            return 0.0 <= curr && curr <= PROXIMITY_THRESHOLD && curr < max;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(DLOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // The sensor manager and sensor are looked up once; with the instance retained they are
        // reused after configuration changes.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Debug builds log every sensor the device reports.
        if (BuildConfig.DEBUG)
        {
            List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
            for (Sensor s : sensors)
            {
                Log.d(DLOG_TAG, "onCreate sensor: " + s.toString());
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState)
    {
        Log.d(DLOG_TAG, "onCreateView");
        View v = inflater.inflate(R.layout.ip_call_ui_black, container, false);

        // Consumes every touch so presses on the black cover never reach the call UI underneath.
        v.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return true;
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.d(DLOG_TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // VISIBLE here refers to the call UI, so this starts the fragment with its cover hidden.
        setIpCallUiVisibility(View.VISIBLE);
    }

    @Override
    public void onResume()
    {
        Log.d(DLOG_TAG, "onResume");
        super.onResume();
        // Events arrive only while resumed, at the rate set by SENSOR_DELAY_UI.
        mSensorManager.registerListener(mProximityDetector, mProximity, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause()
    {
        Log.d(DLOG_TAG, "onPause");
        super.onPause();
        // Events stop while paused; a cover shown at this moment stays shown until a later event
        // changes it.
        mSensorManager.unregisterListener(mProximityDetector);
    }

    /**
     * Enabling / Disabling activates or deactivates the proximity:
     * i.e. it deactivates UIs if needed on disabling or activates them on enabling.
     */
    public void enable()
    {
        Log.d(DLOG_TAG, "enable");
        // Takes effect on the next sensor event; nothing is shown or hidden here.
        mIsEnabled = true;
    }

    /**
     * Enabling / Disabling activates or deactivates the proximity:
     * i.e. it deactivates UIs if needed on disabling or activates them on enabling.
     */
    public void disable()
    {
        Log.d(DLOG_TAG, "disable");
        // The UI is not restored here; the next sensor event does it through the disabled branch
        // of onSensorChanged.
        mIsEnabled = false;
    }

    private void setTitlebarVisibility(int visibility)
    {
        // getActivity() must be non-null; both call sites in onSensorChanged check it first.
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();

        // VISIBLE clears FLAG_FULLSCREEN so the status bar returns, and any other value sets it.
        // The changed attributes take effect only when written back with setAttributes.
        if (visibility == View.VISIBLE)
        {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        else
        {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getActivity().getWindow().setAttributes(params);
    }

    /**
     * Sets visibility of all Ip call UIs, except this fragment, which hides them.
     */
    private void setIpCallUiVisibility(int visibility)
    {
        // Skips the transaction and logs an error when the fragment or its activity is not in a
        // state to run one.
        if(getActivity() == null || getActivity().isFinishing() || !isAdded() || isDetached() ||
            getFragmentManager() == null)
        {
            Log.e(DLOG_TAG,"setIpCallUiVisibility precond failure");
            return;
        }

        FragmentTransaction trans = getFragmentManager().beginTransaction();

        // The value describes the call UI, so it is inverted for this fragment: VISIBLE hides the
        // cover and INVISIBLE shows it.
        if (visibility == View.VISIBLE)
        {
            // Reveal hidden UIs
            trans.hide(this);
        }
        else
        {
            trans.show(this);
        }
        trans.commit();
    }
}
