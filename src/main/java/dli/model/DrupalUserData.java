/*
 * Holds the signed-in user's JSON record, its uid and an app version string, and turns server
 * results into events. Each report method packs its values into a Bundle and calls
 * Singleton.dispatchEvent with EVENT and a private type code. UserListener, whose getListen
 * returns the same EVENT, switches on that code and unpacks the Bundle with the same keys. It then
 * calls one overridable no-op hook, so sender and listener must agree on every code and key.
 */
package dli.model;

import android.os.Bundle;

import dli.actor.user.UserRequest;
import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONObject;

public class DrupalUserData {
	
	public static final String EVENT = "dli.model.DrupalUserData.EVENT";

	/**
	 * Type codes sent with EVENT and read back only by UserListener.onEvent, so each must stay
	 * distinct and match its case there.
	 */
	private static final int EVENT_LOGIN = 0;
	private static final int EVENT_LOGOUT = 1;
	private static final int EVENT_LOAD = 2;
	private static final int EVENT_ERROR = 3;
	private static final int EVENT_NET_ERROR = 4;
	private static final int EVENT_UPDATE = 5;
	private static final int EVENT_GET_BONUS = 6;
	private static final int EVENT_CHANGE_PASSWORD = 7;
	private static final int EVENT_FORGET = 8;
	private static final int EVENT_PHOTO = 9;
	private static final int EVENT_APP_UPDATE = 10;
	
	/**
	 * Raw user record. Setting it to null leaves uid at its previous value.
	 */
	private JSONObject user;
	private int uid;
	private String app_ver;
	
	/**
	 * Feeds the record's uid through setUid so login or logout events fire, then always sends the
	 * load event. A missing uid key reads as 0 through optInt.
	 */
	public void setUserData (JSONObject data)
	{
		user = data;
		if (user != null)
			setUid(user.optInt("uid"));
		Singleton.dispatchEvent(EVENT, EVENT_LOAD);
	}
	/**
	 * Same storage as setUserData, but uid is written directly, so no login, logout or load event
	 * is sent.
	 */
	public void setUserDataNoEvent (JSONObject data)
	{
		user = data;
		if (user != null)
			uid=user.optInt("uid");
		
	}
	public JSONObject getUserData() { return user; }
	
	public void setAppVer (String app_ver) {this.app_ver=app_ver;}
	/**
	 * Never returns null; an unset version reads as an empty string.
	 */
	public String getAppVer () { return (this.app_ver!=null) ? this.app_ver : ""; }
	/**
	 * Stored 0, new 5 sends login with login=true; stored 0, new 0 sends login with login=false.
	 * Stored 5, new 0 sends only logout, because uid already equals v when the second test runs.
	 * Stored 5, new 7 sends login true; stored 5, new 5 sends nothing.
	 */
	public void setUid (int v) 
	{
		if(uid <=0){
			uid=v;
			Bundle extras = new Bundle();
			extras.putBoolean("login", (v >0)?true:false);
			Singleton.dispatchEvent(EVENT, EVENT_LOGIN, extras);
		}else{
			if(v==0){
				uid=v;
				Singleton.dispatchEvent(EVENT, EVENT_LOGOUT);
			}
			if(uid!=v){
				uid=v;
				Bundle extras = new Bundle();
				extras.putBoolean("login", (v >0)?true:false);
				Singleton.dispatchEvent(EVENT, EVENT_LOGIN, extras);
			}
		}
	}
	public int getUid ()
	{
		return uid;
	}
	/**
	 * True only when the record's language is zh-hant; a null user throws inside the try and
	 * yields false.
	 */
	public boolean showBonus ()
	{	
		try {
			return (user.optString("language").equals("zh-hant"));
		} catch (Exception e) {
			return false;
		}
	}
	public void userError (String msg)
	{
		Bundle extras = new Bundle();
		extras.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_ERROR,extras);
	}
	public void userUpdate (boolean isSuccess,String msg)
	{
		Bundle extras = new Bundle();
		extras.putBoolean("isSuccess", isSuccess);
		// A null or empty message is left out, and the listener then passes an empty string
		// instead.
		if (msg != null && msg.length()>0)
			extras.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_UPDATE,extras);
	}
	public void netError (String msg)
	{
		Bundle extras = new Bundle();
		extras.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR,extras);
	}
	/**
	 * When both keys are present only the bonus event is sent, since task_info is tested first;
	 * with neither key nothing is sent.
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
		else if(extra.has("app_update"))
		{
			Bundle extras = new Bundle();
			extras.putInt("app_update", extra.optInt("app_update"));
			Singleton.dispatchEvent(EVENT, EVENT_APP_UPDATE, extras);
		}
	}
	/**
	 * Only the change-password and forget actions are dispatched. Any other value builds the
	 * extras and drops them.
	 */
	public void isSuccess(int actionType,boolean isSuccess,String msg)
	{
		Bundle extras = new Bundle();
		extras.putBoolean("isSuccess", isSuccess);
		if (msg != null && msg.length()>0)
			extras.putString("msg", msg);
		if(actionType==UserRequest.ACTION_USER_CHANGE_PASSWORD){
			Singleton.dispatchEvent(EVENT, EVENT_CHANGE_PASSWORD,extras);
		}else if(actionType==UserRequest.ACTION_USER_FORGET){
			Singleton.dispatchEvent(EVENT, EVENT_FORGET,extras);
		}
	}
	public void changePhoto(boolean isSuccess,String msg){
		Bundle data = new Bundle();
		data.putBoolean("isSuccess", isSuccess);
		if (msg != null && msg.length()>0)
			data.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_PHOTO, data);
	}
	
	/**
	 * Returns null unless op implements IUserOperationData; hasData applies the same test and also
	 * requires a non-null result.
	 */
	public static DrupalUserData getData (IOperationData op)
	{
		return ((op != null && op instanceof IUserOperationData) ? ((IUserOperationData)op).getDrupalUserData() : null);
	}
	public static boolean hasData (IOperationData op)
	{
		return ((op != null && op instanceof IUserOperationData) ? (((IUserOperationData)op).getDrupalUserData() != null) : false);
	}
		
	public static interface IUserOperationData
	{
		DrupalUserData getDrupalUserData ();
	}
	public static class UserListener extends EventListener 
	{
		@Override
		public void onEvent (int type, Bundle data)
		{
			// Each case reads the Bundle keys its sender wrote; codes with no case are ignored.
			switch (type)
			{
				case EVENT_LOGIN: 
					onUserLogin(data.getBoolean("login")); 
					break;
				case EVENT_LOGOUT: 
					onUserLogout(); 
					break;
				case EVENT_LOAD: 
					onUserLoad(); 
					break;
				case EVENT_ERROR:
					onUserError(data.getString("msg"));
					break;
				case EVENT_NET_ERROR:
					onNetError(data.getString("msg"));
					break;
				case EVENT_UPDATE:
					userUpdate(data.getBoolean("isSuccess"),
						(data.containsKey("msg")) ? data.getString("msg") : "");
					break;
				case EVENT_GET_BONUS:
					getBonus(data.getString("bonus"),
						data.getString("round"),
						data.getString("state"),
						data.getString("total"),
						data.getString("title"));
					break;
				case EVENT_CHANGE_PASSWORD:
					changePW(data.getBoolean("isSuccess"),
						(data.containsKey("msg")) ? data.getString("msg") : "");
					break;
				case EVENT_FORGET:
					forgetPW(data.getBoolean("isSuccess"),
						(data.containsKey("msg")) ? data.getString("msg") : "");
					break;
				// Only the success flag reaches the hook; any message written by changePhoto is
				// not passed on.
				case EVENT_PHOTO:
					changePhoto(data.getBoolean("isSuccess"));
					break;
				case EVENT_APP_UPDATE:
					appUpdate(data.getInt("app_update"));
					break;
			}
		}
		@Override
		public String getListen ()
		{
			return EVENT;
		}
		/**
		 * Hooks are empty, so a subclass overrides just the ones it needs.
		 */
		public void onUserLogin (boolean isLogin) {}
		public void onUserLogout () {}
		public void onUserLoad () {}
		public void onUserError (String msg) {}
		public void userUpdate (boolean isSuccess,String msg) {}
		public void getBonus (String bonus,String round,String state,String total,String title) {}
		public void onNetError (String msg) {}
		public void changePW(boolean isSuccess,String msg){};
		public void forgetPW(boolean isSuccess,String msg){};
		public void changePhoto(boolean isSuccess){};
		public void appUpdate(int app_update){};
	}
}
