/*
 * Responds to power-off and shutdown broadcasts by disabling the shared user agent, which the log
 * describes as de-registration. Other actions are only logged.
 */
package fi.dormeza.vowifi.application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.engine.Useragent;

public class ShutdownReceiver extends BroadcastReceiver
{

	private final static String DLOG_TAG = "ShutdownReceiver";

	/**
	 * A non-standard action string, checked alongside the platform ACTION_SHUTDOWN.
	 */
	private static final String QUICKBOOT_POWEROFF_ACTION =
			"android.intent.action.QUICKBOOT_POWEROFF";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(DLOG_TAG,"onReceive action "+intent.getAction());
		if ((QUICKBOOT_POWEROFF_ACTION.equals(intent.getAction())) ||
				(Intent.ACTION_SHUTDOWN.equals(intent.getAction())))
		{
			Log.d(DLOG_TAG,"action is poweroff/shutdown, trying de-reg");
			final RcsUseragent useragent = Useragent.getUseragent();
			// With no user agent, the broadcast is logged and nothing else happens.
			if (useragent!=null)
				useragent.setEnabled(false);
		}
	}
}
