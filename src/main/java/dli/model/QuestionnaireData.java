/*
 * Keeps the last loaded questionnaire JSON and turns each questionnaire outcome into an event on
 * one channel, with each kind tagged by a small integer type. The setter methods dispatch through
 * Singleton, passing text under the msg key or bonus fields taken from task_info.
 * QuestionnaireListener reads the same keys back and routes each type to an overridable hook.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONObject;

/**
 * Holds the questionnaire last loaded and announces loads, answer submissions and errors on EVENT.
 */
public class QuestionnaireData {

	public static final String EVENT = "dli.model.QuestionnaireData.EVENT";

	private static final int EVENT_LOAD = 0;
	private static final int EVENT_ERROR = 1;
	private static final int EVENT_NET_ERROR = 2;
	private static final int EVENT_SEND_ANS = 3;
	private static final int EVENT_GET_BONUS = 4;

	private JSONObject questionnaire;

	public void setQuestionnaireDate (JSONObject data)
	{
		// The field is assigned before dispatching because the load event carries no data, so
		// listeners must read the new questionnaire through getQuestionnaire.
		questionnaire = data;
		Singleton.dispatchEvent(EVENT, EVENT_LOAD);
	}

	public JSONObject getQuestionnaire ()
	{
		return questionnaire;
	}

	public void questionnaireError (String msg)
	{
		Singleton.dispatchEvent(EVENT, EVENT_ERROR, message(msg));
	}

	public void netError (String msg)
	{
		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, message(msg));
	}

	/**
	 * status is "Success", "Extra", or the reason the answers were not taken.
	 */
	public void sendAnsIsSuccess (String status)
	{
		Singleton.dispatchEvent(EVENT, EVENT_SEND_ANS, message(status));
	}

	/**
	 * As in MsgWallData, only task_info is reported.
	 */
	public void hasExtra (JSONObject extra)
	{
		// With no task_info key nothing is dispatched, and each field uses optString, so a missing
		// field arrives as an empty string.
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

	private static Bundle message (String msg)
	{
		Bundle extras = new Bundle();
		extras.putString("msg", msg);
		return extras;
	}

	public static QuestionnaireData getData (IOperationData op)
	{
		return ((op != null && op instanceof IQuestionnaireOperationDate) ? ((IQuestionnaireOperationDate)op).getQuestionnaireData() : null);
	}

	public static interface IQuestionnaireOperationDate
	{
		QuestionnaireData getQuestionnaireData ();
	}

	public static class QuestionnaireListener extends EventListener {
		protected final void onEvent(int type, Bundle extras) {
			switch (type) {
				case EVENT_LOAD: onQuestionnaireLoad(); break;
				// Error text comes from the msg key that message() stored, so a null message
				// passed in is read back here as null.
				case EVENT_ERROR: onQuestionnaireError(extras.getString("msg")); break;
				case EVENT_NET_ERROR: onNetError(extras.getString("msg")); break;
				case EVENT_SEND_ANS: sendAnsIsSuccess(extras.getString("msg")); break;
				case EVENT_GET_BONUS:
					getBonus(
						extras.getString("bonus"),
						extras.getString("round"),
						extras.getString("state"),
						extras.getString("total"),
						extras.getString("title")
					); break;
			}
		}

		public final String getListen() {
			return EVENT;
		}

		public void onQuestionnaireLoad() {}
		public void onQuestionnaireError(String msg) {}
		public void onNetError(String msg) {}
		public void sendAnsIsSuccess(String status) {}
		public void getBonus(String bonus,String round,String state,String total,String title) {}
	}
}
