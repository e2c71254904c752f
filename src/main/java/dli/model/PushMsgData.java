/*
 * Reports the result of adding or removing a push registration as events on one channel. addReg
 * and delReg pack the success flag and an optional message into a Bundle and dispatch it through
 * Singleton. PushMsgListener unpacks that Bundle and calls the matching hook. getData finds this
 * model inside any operation data that implements IPushMsgOperationData.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

/**
 * Announces the outcome of adding or deleting this device's push registration id on EVENT.
 */
public class PushMsgData {

	public static final String EVENT = "dli.model.PushMsgData.EVENT";

	private static final int EVENT_ADD_REG = 0;
	private static final int EVENT_DEL_REG = 1;

	public void addReg (boolean isSuccess, String msg)
	{
		Singleton.dispatchEvent(EVENT, EVENT_ADD_REG, extras(isSuccess, msg));
	}

	public void delReg (boolean isSuccess, String msg)
	{
		Singleton.dispatchEvent(EVENT, EVENT_DEL_REG, extras(isSuccess, msg));
	}

	private static Bundle extras (boolean isSuccess, String msg)
	{
		Bundle extras = new Bundle();
		extras.putBoolean("isSuccess", isSuccess);
		// A null or empty message is left out, so the listener falls back to an empty string and
		// hooks never receive null.
		if (msg != null && msg.length() > 0)
			extras.putString("msg", msg);
		return extras;
	}

	public static PushMsgData getData (IOperationData op)
	{
		return ((op != null && op instanceof IPushMsgOperationData) ? ((IPushMsgOperationData)op).getPushMsgData() : null);
	}

	public static interface IPushMsgOperationData
	{
		PushMsgData getPushMsgData ();
	}

	public static class PushMsgListener extends EventListener {
		protected final void onEvent(int type, Bundle extras) {
			// For example, addReg(true, null) reaches onAddReg(true, "").
			String msg = (extras.containsKey("msg")) ? extras.getString("msg") : "";
			switch (type) {
				case EVENT_ADD_REG: onAddReg(extras.getBoolean("isSuccess"), msg); break;
				case EVENT_DEL_REG: onDelReg(extras.getBoolean("isSuccess"), msg); break;
			}
		}

		public final String getListen() {
			return EVENT;
		}

		public void onAddReg(boolean isSuccess, String msg) {}
		public void onDelReg(boolean isSuccess, String msg) {}
	}
}
