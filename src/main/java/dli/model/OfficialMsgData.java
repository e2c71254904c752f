/*
 * Holds the message list and reports on one event channel. It sends a load when the list is set
 * whole or its last page arrives, progress for each earlier page, and errors. OfficialMsgListener
 * maps these back to onListLoaded, onListProgress and onListError.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;

/**
 * Holds the official (broadcast) message list of a group and announces each change on EVENT.
 */
public class OfficialMsgData {

	public static final String EVENT = "dli.model.OfficialMsgData.EVENT";

	private static final int EVENT_LIST_LOAD = 0;
	private static final int EVENT_LIST_PROGRESS = 1;
	private static final int EVENT_LIST_ERROR = 2;

	private JSONArray list;

	public void setList (JSONArray data)
	{
		list = data;
		Bundle extras = new Bundle();
		// pager false tells listeners the list came whole, not from paging.
		extras.putBoolean("pager", false);
		Singleton.dispatchEvent(EVENT, EVENT_LIST_LOAD, extras);
	}

	/**
	 * Same paging rules as MsgWallData.msgListPager: page 1 replaces the list, later pages are
	 * appended, and the last page sends the load event.
	 */
	public void msgListPager (JSONArray data, int pager, int total)
	{
		// A later page that arrives while there is no list yet starts the list; e.g. if page 2
		// comes first, it becomes the whole list.
		if (list == null || pager == 1)
			list = data;
		else {
			for (int i = 0; i < data.length(); i++) {
				// Pages are appended in the order they arrive, with no check for gaps or repeats.
				list.put(data.optJSONObject(i));
			}
		}
		Bundle extras = new Bundle();
		// With total 3, pages 1 and 2 send progress (count 1, then 2, with total 3), and page 3
		// sends the load event with pager true; a page past the total also counts as the last.
		if (pager < total) {
			extras.putInt("count", pager);
			extras.putInt("total", total);
			Singleton.dispatchEvent(EVENT, EVENT_LIST_PROGRESS, extras);
		} else {
			extras.putBoolean("pager", true);
			Singleton.dispatchEvent(EVENT, EVENT_LIST_LOAD, extras);
		}
	}

	public JSONArray getList ()
	{
		return list;
	}

	public void officialMsgError (String msg)
	{
		Bundle extras = new Bundle();
		extras.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_LIST_ERROR, extras);
	}

	public static OfficialMsgData getData (IOperationData op)
	{
		return ((op != null && op instanceof IOfficialMsgOperationData) ? ((IOfficialMsgOperationData)op).getOfficialMsgData() : null);
	}

	public static interface IOfficialMsgOperationData
	{
		OfficialMsgData getOfficialMsgData ();
	}

	public static class OfficialMsgListener extends EventListener {
		protected final void onEvent(int type, Bundle extras) {
			switch (type) {
				// isReady receives the pager flag: true after the last page, false after setList.
				case EVENT_LIST_LOAD: onListLoaded(extras.getBoolean("pager")); break;
				case EVENT_LIST_PROGRESS: onListProgress(extras.getInt("count"), extras.getInt("total")); break;
				case EVENT_LIST_ERROR: onListError(extras.getString("msg")); break;
			}
		}

		public final String getListen() {
			return EVENT;
		}

		public void onListLoaded(boolean isReady) {}
		public void onListProgress(int pages, int total) {}
		public void onListError(String msg) {}
	}
}
