/*
 * Static hub that links objects implementing IExcerpt to the IOperationData taken from a
 * Controller, and that relays app events as broadcasts limited to the app's package. Excerpts
 * added before any operation data exists are queued, and a service is started with the action
 * "<package name>.START". When setController runs later, it gives the data to each queued excerpt.
 * The Context stored by addExcerpt is needed by dispatchEvent and restart, and reset clears it
 * along with the controller and the data.
 */
package dli.model.singleton;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import dli.app.EventListener;
import dli.controller.IExcerpt;
import dli.model.operationdata.IOperationData;

import java.util.ArrayList;

public class Singleton {
	public static boolean debug = false;
	public static final String MVCTrace = "MVC";

	private static ArrayList<IExcerpt> pendingExcerpt;

	private static Controller sController;
	private static IOperationData op;
	private static Context _context;

	/**
	 * Only the first controller's operation data is kept. A later call replaces sController but
	 * leaves op as it is and only logs. The queue is emptied and dropped, so later excerpts take
	 * the direct path in addExcerpt.
	 */
	public static void setController(Controller instance) {
		sController = instance;
		if (op == null) {
			op = sController.getOperationData();
			if (pendingExcerpt != null) {
				for (IExcerpt ex : pendingExcerpt)
					ex.setOperationData(op);
				pendingExcerpt.clear();
				pendingExcerpt = null;
			}
		} else {
			Log.d(MVCTrace, "duplicate operationData");
		}
	}

	static Controller getController() {
		return sController;
	}

	public static IOperationData getOperationData() {
		return op;
	}

	public static void addExcerpt(Context context, IExcerpt ex) {
		if (context != null)
			_context = context;
		if (op == null) {
			if (pendingExcerpt == null)
				pendingExcerpt = new ArrayList<IExcerpt>();

			// The contains check keeps an excerpt from being queued twice, but the start-service
			// intent is still sent on every call while op is null.
			if (!pendingExcerpt.contains(ex))
				pendingExcerpt.add(ex);

			Log.d(MVCTrace, "Singleton start by:" + _context.toString());
			Intent intent = new Intent(_context.getPackageName() + ".START");
			intent.setPackage(_context.getPackageName());
			_context.startService(intent);
		} else
			ex.setOperationData(op);

	}

	public static void dispatchEvent(String event, int type) {
		Singleton.dispatchEvent(event, type, null);
	}

	/**
	 * The type is added under "eventType" after the extras, so a Bundle key with that name is
	 * overwritten. Without a stored context the event is not sent and is only logged.
	 */
	public static void dispatchEvent(String event, int type, Bundle data) {
		if (_context != null) {
			Intent intent = new Intent(event);
			intent.setPackage(_context.getPackageName());
			if (data != null)
				intent.putExtras(data);
			intent.putExtra("eventType", type);
			Log.d(MVCTrace, "sendBroadcast@event:" + intent.toString());
			_context.sendBroadcast(intent);
		} else
			Log.d(MVCTrace, "no context@event:" + event);
	}

	public static void addListener(Context cox, EventListener el) {
		IntentFilter filter = new IntentFilter(el.getListen());
		cox.registerReceiver(el, filter);
	}

	public static void removeListener(Context cox, EventListener el) {
		cox.unregisterReceiver(el);
	}

	public static void restart() {
		if (_context != null && op != null && sController != null) {
			Log.d(MVCTrace, "Singleton restart");
			Intent intent = new Intent(_context.getPackageName() + ".START");
			intent.setPackage(_context.getPackageName());
			_context.startService(intent);
		}
	}
	
	public static void reset(){
		_context = null;
		op = null;
		sController = null;
	}
}
