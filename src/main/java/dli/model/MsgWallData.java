/*
 * Caches message-wall entries in two JSON arrays, a main list and a filtered list, and reports
 * loading, paging, per-entry updates and file uploads as events. Loader code feeds pages through
 * msgListPager or filterListPager, or whole lists through the set methods. It later patches single
 * entries through setMsgDataById. Each step dispatches EVENT with a private type code that
 * MsgWallListener switches on to call a no-op hook. The actionType field records whether a
 * main-list or filter-list method ran last, and getMsgData and getMsgDataIndex read the array it
 * selects, so callers must touch the intended list first.
 */
package dli.model;

import android.os.Bundle;
import android.util.Log;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgWallData {

	public static String EVENT = "dli.model.MsgWallData.EVENT";

	/**
	 * Values of an entry's type field. Only MSG_TYPE_TAPE is tested here, where it requires a
	 * signer match before a reply state is copied.
	 */
	public static final int MSG_TYPE_ORAL = 1;
	public static final int MSG_TYPE_IMAGE = 100;
	public static final int MSG_TYPE_PUSH = 101;
	public static final int MSG_TYPE_VIDEO = 200;
	public static final int MSG_TYPE_YOUTUBE = 201;
	public static final int MSG_TYPE_MEDIA = 202;
	public static final int MSG_TYPE_REPORT = 300;
	public static final int MSG_TYPE_ATTEND = 301;
	public static final int MSG_TYPE_TODO = 302; //家長作業區
	public static final int MSG_TYPE_PARENT_SHARE = 303; //家長分享
	public static final int MSG_TYPE_RECORD = 304; //成長紀錄
	public static final int MSG_TYPE_QUESTIONNAIRE = 305; //問卷
	public static final int MSG_TYPE_AWARD = 307; //成就徽章
	public static final int MSG_TYPE_TAPE = 400; //錄音

	/**
	 * Event codes read back only by MsgWallListener.onEvent; each must stay distinct and match its
	 * case there.
	 */
	private static final int EVENT_LIST_LOAD = 0;
	private static final int EVENT_LIST_PROGRESS = 1;
	private static final int EVENT_LIST_ERROR = 2;
	private static final int EVENT_FILTER_LIST_LOAD = 3;
	private static final int EVENT_FILTER_LIST_PROGRESS = 4;
	private static final int EVENT_FILTER_LIST_ERROR = 5;
	private static final int EVENT_FILTER_MSG_UPDATE = 6;
	private static final int EVENT_NET_ERROR = 7;
	private static final int EVENT_MSG_UPDATE = 10;
	private static final int EVENT_MSG_ERROR = 11;
	private static final int EVENT_MSG_PARENT_SHARE_ADD = 12;
	private static final int EVENT_MSG_PARENT_LOAD_CONTENT = 13;
	private static final int EVENT_MSG_UPLOAD_START = 20;
	private static final int EVENT_MSG_UPLOAD_PROGRESS = 21;
	private static final int EVENT_MSG_UPLOAD_STOP = 22;
	private static final int EVENT_GET_BONUS = 23;
	
	private int listPageNo;
	private int filterPageNo;
	private boolean listReadyFlag;
	private boolean filterReadyFlag;
	/**
	 * Message ids with an upload in progress; startMsgUpload and stopMsgUpload keep at most one
	 * entry per id.
	 */
	private ArrayList<Integer> uploadPool;
	/**
	 * Set to 0 by the main-list methods and to 1 by the filter-list methods; getMsgData and
	 * getMsgDataIndex read this to pick an array.
	 */
	private int actionType;
	private JSONArray filterArray;
	private JSONArray msgArray;

	public MsgWallData() {
		msgArray = new JSONArray();
		filterArray = new JSONArray();
		uploadPool = new ArrayList<Integer>();
		listReadyFlag = filterReadyFlag = false;
	}
	/**
	 * Replaces the whole list and marks it ready; pager=false tells the listener the list was not
	 * built from pages.
	 */
	public void setMsgList (JSONArray data)
	{
		actionType = 0;
		msgArray = data;
		listReadyFlag = true;
		Bundle extras = new Bundle();
		extras.putBoolean("pager", false);
		Singleton.dispatchEvent(EVENT, EVENT_LIST_LOAD, extras);
	}
	public void setPageNo (int listPageNo)
	{
		actionType = 0;
		this.listPageNo = listPageNo;
	}
	
	/**
	 * Even this getter resets actionType, so reading the page number switches getMsgData to the
	 * main list.
	 */
	public int getPageNo()
	{
		actionType = 0;
		return listPageNo;
	}
	
	/**
	 * Page 1, or a null list, replaces the array, and later pages append entry by entry. With
	 * total 3, page 1 replaces and sends progress (1,3), and page 2 appends and sends progress
	 * (2,3). Page 3 appends, sets the ready flag and sends load with pager=true.
	 */
	public void msgListPager (JSONArray data, int pager, int total)
	{
		actionType = 0; 
		if (msgArray == null || pager == 1)
			msgArray = data;
		else {
			for (int i = 0; i < data.length(); i++) {
				msgArray.put(data.optJSONObject(i));
			}
		}
		if (pager < total) {
			Bundle extras = new Bundle();
			extras.putInt("count", pager);
			extras.putInt("total", total);
			Singleton.dispatchEvent(EVENT, EVENT_LIST_PROGRESS, extras);
		} else {
			listReadyFlag = true;
			Bundle extras = new Bundle();
			extras.putBoolean("pager", true);
			Singleton.dispatchEvent(EVENT, EVENT_LIST_LOAD, extras);
		}
	}
	
	public JSONArray getMsgList ()
	{
		actionType = 0;
		return msgArray;
	}
	public boolean isListReady () 
	{
		actionType = 0;
		return listReadyFlag;
	}
	public void setFilterList (JSONArray data) 
	{
		actionType = 1;
		filterArray = data;
		filterReadyFlag = true;
		Bundle extras = new Bundle();
		extras.putBoolean("pager", false);
		Singleton.dispatchEvent(EVENT, EVENT_FILTER_LIST_LOAD, extras);
	}
	public void setFilterPageNo (int filterPageNo)
	{
		actionType = 1;
		this.filterPageNo = filterPageNo;
	}
	
	public int getFilterPageNo()
	{
		actionType = 1;
		return filterPageNo;
	}
	
	/**
	 * Same paging rule as msgListPager, applied to the filtered array with its own progress and
	 * load codes.
	 */
	public void filterListPager (JSONArray data, int pager, int total)
	{
		actionType = 1; 
		if (filterArray == null || pager == 1)
			filterArray = data;
		else {
			for (int i = 0; i < data.length(); i++) {
				filterArray.put(data.optJSONObject(i));
			}
		}
		if (pager < total) {
			Bundle extras = new Bundle();
			extras.putInt("count", pager);
			extras.putInt("total", total);
			Singleton.dispatchEvent(EVENT, EVENT_FILTER_LIST_PROGRESS, extras);
		} else {
			filterReadyFlag = true;
			Bundle extras = new Bundle();
			extras.putBoolean("pager", true);
			Singleton.dispatchEvent(EVENT, EVENT_FILTER_LIST_LOAD, extras);
		}
	}
	
	public JSONArray getFilterList ()
	{
		actionType = 1;
		return filterArray;
	}
	public boolean isFilterReady () 
	{
		actionType = 1;
		return filterReadyFlag;
	}
	/**
	 * A missing id reads as 0 through optInt, so it is ignored like any non-positive id. Otherwise
	 * every entry with that id in both arrays is patched.
	 */
	public void setMsgData (JSONObject data)
	{
		int id = data.optInt("id");
		if(id > 0){
			setMsgDataById(data, id);
		}
	}
	/**
	 * Prepends by copying data and then each old entry into a new array. No event is sent, and a
	 * null data is ignored.
	 */
	public void insertData(JSONObject data){
		try {
			if(data != null){
				JSONArray temp = new JSONArray();
				temp.put(data);
				for(int i=0;i<msgArray.length(); i++){
					temp.put(msgArray.optJSONObject(i));
				}
				msgArray = temp;
			}
			
		} catch (Exception e) {
		}
	}
	/**
	 * Patches entry i of array in place from a server record. Homework is always copied together
	 * with its status. Data is copied only when it has no content key and the entry's assign_uid
	 * equals the record's. A reply state is copied for tape messages only when the entry's
	 * assign_uid equals the signer uid, and for other types without that check.
	 */
	public void setMsgData (JSONArray array, JSONObject data, int i)
	{
		try {
			
			JSONObject h_data = data.optJSONObject("homework");
			if(h_data != null){
				array.getJSONObject(i).put("homework", h_data);
	            array.getJSONObject(i).put("homeworkStatus", h_data.optInt("status"));
			}
			
			JSONObject c_data = data.optJSONObject("data");
			
			if(c_data != null){
				if(!c_data.has("content")){
					if(array.optJSONObject(i).optInt("assign_uid") == data.optInt("assign_uid")){
						array.getJSONObject(i).put("data", c_data);
					}
				}
			}
			 
			JSONObject reply_data = data.optJSONObject("user_data");
			if(reply_data != null){
				if (data.optInt("type") == MSG_TYPE_TAPE) {
					if(array.getJSONObject(i).optInt("assign_uid") == reply_data.optJSONObject("sign").optInt("uid"))
						array.getJSONObject(i).getJSONObject("data").put("reply_state", reply_data.optJSONObject("reply").optInt("reply_state"));
				}else{
					array.getJSONObject(i).getJSONObject("data").put("reply_state", reply_data.optJSONObject("reply").optInt("reply_state"));
				}
			}
			
			// The event code is picked by comparing array with msgArray first and filterArray
			// second. A JSONException skips the event altogether.
			Bundle extras = new Bundle();
			extras.putInt("id", data.optInt("id"));
			if(array.equals(msgArray))
				Singleton.dispatchEvent(EVENT, EVENT_MSG_UPDATE, extras);
			else if(array.equals(filterArray))
				Singleton.dispatchEvent(EVENT, EVENT_FILTER_MSG_UPDATE, extras);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Patches every entry whose id matches, in both arrays. An id present once in each list yields
	 * two setMsgData calls and two events.
	 */
	public void setMsgDataById (JSONObject data, int id)
	{
		if(msgArray!=null){
			Log.e("setMsgDataById","msg:"+msgArray.length());
			for (int j = 0; j < msgArray.length(); j++) { 
				if (msgArray.optJSONObject(j).optInt("id") == id) {
					setMsgData(msgArray, data, j);
				}
			}
		}
		
		if(filterArray!=null){
			Log.e("setMsgDataById","filter"+filterArray.length());
			for (int j = 0; j < filterArray.length(); j++) {
				if (filterArray.optJSONObject(j).optInt("id") == id) {
					setMsgData(filterArray, data, j);
				}
			}
		}
	}
	
	/**
	 * Indexes the array actionType selects; an out-of-range index gives null through
	 * optJSONObject.
	 */
	public JSONObject getMsgData (int i)
	{
		return (actionType == 0) ? msgArray.optJSONObject(i) : filterArray.optJSONObject(i);
	}
	
	/**
	 * The main list is searched before the filtered one, so a main-list match wins. Returns null
	 * when neither list holds the id.
	 */
	public JSONObject getMsgDataById (int mid)
	{
		if(msgArray!=null){
			for (int j = 0; j < msgArray.length(); j++) {
				if(msgArray.optJSONObject(j).optInt("id") == mid){
					return msgArray.optJSONObject(j);
				}
			}
		}
		
		if(filterArray!=null){
			for (int j = 0; j < filterArray.length(); j++) {
				if(filterArray.optJSONObject(j).optInt("id") == mid){
					return filterArray.optJSONObject(j);
				}
			}
		}
		
		return null;
	}
	/**
	 * Matches on id and assign_uid together, so entries that share an id but have different
	 * assign_uid values are told apart.
	 */
	public JSONObject getMsgDataByMidAndUid (int mid,int uid)
	{
		if(msgArray!=null){
			for (int j = 0; j < msgArray.length(); j++) {
				if(msgArray.optJSONObject(j).optInt("id") == mid && msgArray.optJSONObject(j).optInt("assign_uid") == uid){
					return msgArray.optJSONObject(j);
				}
			}
		}
		if(filterArray!=null){
			for (int j = 0; j < filterArray.length(); j++) {
				if(filterArray.optJSONObject(j).optInt("id") == mid && filterArray.optJSONObject(j).optInt("assign_uid") == uid){
					return filterArray.optJSONObject(j);
				}
			}
		}
		
		return null;
	}

	/**
	 * Compares ids only, on the array actionType selects, and returns the first matching position
	 * or -1.
	 */
	public int getMsgDataIndex (JSONObject data)
	{
		if (actionType == 0) {
			for (int j = 0; j < msgArray.length(); j++) {
				if (msgArray.optJSONObject(j).optInt("id") == data.optInt("id")) {
					return j;
				}
			}
		} else {
			for (int j = 0; j < filterArray.length(); j++) {
				if (filterArray.optJSONObject(j).optInt("id") == data.optInt("id")) {
					return j;
				}
			}
		}
		return -1;
	}

	public void msgListError (String msg)
	{
		Bundle extras = new Bundle();
		extras.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_LIST_ERROR, extras);
	}
	
	public void filterListError (String msg)
	{
		Bundle extras = new Bundle();
		extras.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_FILTER_LIST_ERROR, extras);
	}
	
	public void msgError (String msg)
	{
		Bundle extras = new Bundle();
		extras.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_MSG_ERROR, extras);
	}
	public void msgParentShareAdd ()
	{
		Singleton.dispatchEvent(EVENT, EVENT_MSG_PARENT_SHARE_ADD);
	}
	public void msgParentShareLoadContent (String task, boolean isFull, String total, int status)
	{
		Bundle extras = new Bundle();
		extras.putString("task", task);
		extras.putBoolean("isFull", isFull);
		extras.putString("total", total);
		extras.putInt("status", status);
		Singleton.dispatchEvent(EVENT, EVENT_MSG_PARENT_LOAD_CONTENT, extras);
	}
	public void setMsgFileProgress (int mid, int loaded, int total)
	{
		Bundle extras = new Bundle();
		extras.putInt("id", mid);
		extras.putInt("progress", loaded);
		extras.putInt("total", total);
		Singleton.dispatchEvent(EVENT, EVENT_MSG_UPLOAD_PROGRESS, extras);
	}
	
	public void startMsgUpload (int mid)
	{
		// A second start for an id already in the pool is dropped without an event.
		if (!uploadPool.contains(mid)) {
			uploadPool.add(mid);
			Bundle extras = new Bundle();
			extras.putInt("id", mid);
			Singleton.dispatchEvent(EVENT, EVENT_MSG_UPLOAD_START, extras);
		}
	}

	public void stopMsgUpload (int mid, boolean isOK)
	{
		if (uploadPool.contains(mid)) {
			// Removes by the index from indexOf because remove with a plain int would treat mid as
			// a position, not a value.
			uploadPool.remove(uploadPool.indexOf(mid));
			Bundle extras = new Bundle();
			extras.putBoolean("success", isOK);
			extras.putInt("id", mid);
			Singleton.dispatchEvent(EVENT, EVENT_MSG_UPLOAD_STOP, extras);
		}
	}
	/**
	 * Only task_info is handled here; other keys in extra are ignored.
	 */
	public void hasExtra (JSONObject extra)
	{
		if (extra.has("task_info"))
		{
			JSONObject task_info = extra.optJSONObject("task_info");
			Bundle extras = new Bundle();
			extras.putString("bonus", task_info.optString("bonus"));
			extras.putString("round", task_info.optString("round"));
			extras.putString("state", task_info.optString("state"));
			extras.putString("total", task_info.optString("total"));
			extras.putString("title", task_info.optString("title"));
			Singleton.dispatchEvent(EVENT, EVENT_GET_BONUS, extras);
		}
	}
	public void netError (String msg)
	{
		Bundle extras = new Bundle();
		extras.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, extras);
	}
	
	/**
	 * True from startMsgUpload until the matching stopMsgUpload.
	 */
	public boolean isMsgUploading (int mid)
	{
		return (uploadPool.contains(mid));
	}
	
	/**
	 * Returns null unless op implements IMsgWallOperationData; hasData also requires a non-null
	 * result.
	 */
	public static MsgWallData getData (IOperationData op)
	{
		return ((op != null && op instanceof IMsgWallOperationData) ? ((IMsgWallOperationData)op).getMsgWallData() : null);
	}
	public static boolean hasData (IOperationData op)
	{
		return ((op != null && op instanceof IMsgWallOperationData) ? (((IMsgWallOperationData)op).getMsgWallData() != null) : false);
	}
		
	public static interface IMsgWallOperationData
	{
		MsgWallData getMsgWallData ();
	}

	public static class MsgWallListener extends EventListener {
		/**
		 * Final, so subclasses react only through the hooks. Each case reads the Bundle keys its
		 * sender wrote, and codes with no case are ignored.
		 */
		protected final void onEvent(int type, Bundle extras) {
			switch (type) {
				case EVENT_LIST_LOAD: onMsgListLoaded(extras.getBoolean("pager")); break;
				case EVENT_LIST_PROGRESS:
					onMsgListProgress(
										extras.getInt("count"), extras.getInt("total")
					); break;
				case EVENT_LIST_ERROR: onMsgListError(extras.getString("msg")); break;
				case EVENT_FILTER_LIST_LOAD: onFilterListLoaded(extras.getBoolean("pager")); break;
				case EVENT_FILTER_LIST_PROGRESS:
					onFilterListProgress(
                            extras.getInt("count"), extras.getInt("total")
					); break;
				case EVENT_FILTER_LIST_ERROR: onFilterListError(extras.getString("msg")); break;
				case EVENT_FILTER_MSG_UPDATE: onFilterUpdate(extras.getInt("id")); break;
				case EVENT_MSG_UPDATE: onMsgUpdate(extras.getInt("id")); break;
				case EVENT_MSG_ERROR: onMsgError(extras.getString("msg")); break;
				case EVENT_MSG_PARENT_SHARE_ADD: onMsgParentShareAdd(); break;
				case EVENT_MSG_PARENT_LOAD_CONTENT: onMsgParentLoadContent(
						extras.getString("task"),
						extras.getBoolean("isFull"),
						extras.getString("total"),
						extras.getInt("status")); break;
				case EVENT_MSG_UPLOAD_START: onMsgUploadStart(extras.getInt("id")); break;
				case EVENT_MSG_UPLOAD_PROGRESS: onMsgUploadProgress(
						extras.getInt("id"),
						extras.getInt("progress"),
						extras.getInt("total")
						); break;
				case EVENT_MSG_UPLOAD_STOP: onMsgUploadStop(extras.getInt("id"), extras.getBoolean("success")); break;
				case EVENT_GET_BONUS:
					getBonus(
						extras.getString("bonus"),
						extras.getString("round"),
						extras.getString("state"),
						extras.getString("total"),
						extras.getString("title")
					); break;
			case EVENT_NET_ERROR:
					onNetError(extras.getString("msg")); break;
			}
		}
		
		public final String getListen() {
			return EVENT;
		}
		
		/**
		 * isReady receives the pager flag, which is false after setMsgList or setFilterList and
		 * true when paging has finished.
		 */
		public void onMsgListLoaded(boolean isReady) {}
		public void onMsgListProgress(int pages, int total) {}
		public void onMsgUpdate(int mid) {}
		public void onMsgListError(String msg) {}
		public void onFilterListLoaded(boolean isReady) {}
		public void onFilterListProgress(int pages, int total) {}
		public void onFilterUpdate(int mid) {}
		public void onFilterListError(String msg) {}
		public void onMsgError(String msg) {}
		public void onMsgUploadStart(int mid) {}
		public void onMsgUploadProgress(int mid, int loaded, int total) {}
		public void onMsgUploadStop(int mid, boolean state) {}
		public void onMsgParentShareAdd(){}
		public void getBonus(String bonus,String round,String state,String total,String title){}
		public void onMsgParentLoadContent(String task, boolean isFull, String total, int status) {}
		public void onNetError(String msg) {}
	}
}
