package dli.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receiver for the events that Singleton.dispatchEvent broadcasts: each model's listener names its
 * channel in getListen() and gets the "eventType" and the extras in onEvent.
 */
public abstract class EventListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle data = intent.getExtras();
		// A missing eventType gives -1, which no model's listener handles. Null extras become an
		// empty Bundle, so onEvent never gets null.
		onEvent(intent.getIntExtra("eventType", -1), (data != null) ? data : new Bundle());
	}

	protected abstract void onEvent(int type, Bundle data);

	public abstract String getListen();
}
