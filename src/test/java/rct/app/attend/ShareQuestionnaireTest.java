/*
 * Checks parent shares and questionnaires against the stub server. Adding a share stores its
 * content, and loading share content reports the task, a full flag and two counts. Questionnaires
 * load, refuse bad ids and accept answers only after login. Listeners record each callback as a
 * string, and the assertions compare the recorded event and the server's state.
 */
package rct.app.attend;

import static org.junit.Assert.assertEquals;

import dli.actor.msg.MsgRequest;
import dli.actor.questionnaire.QuestionnaireRequest;
import dli.model.MsgWallData;
import dli.model.QuestionnaireData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ShareQuestionnaireTest extends AppTestCase {

	private void listenShares() {
		listen(new MsgWallData.MsgWallListener() {
			public void onMsgParentShareAdd() { events.add("added"); }
			public void onMsgError(String msg) { events.add("msgError:" + msg); }
			public void onMsgParentLoadContent(String task, boolean isFull, String total, int status) {
				events.add("content:" + task + "|" + isFull + "|" + total + "|" + status);
			}
		});
	}

	private void listenQuestionnaire() {
		listen(new QuestionnaireData.QuestionnaireListener() {
			public void onQuestionnaireLoad() { events.add("load:" + QuestionnaireData.getData(op).getQuestionnaire().optString("title")); }
			public void onQuestionnaireError(String msg) { events.add("error:" + msg); }
			public void sendAnsIsSuccess(String status) { events.add("send:" + status); }
		});
	}

	@Test
	public void parentShareAddIsHeldByTheServer() throws Exception {
		loginParent();
		listenShares();
		assertEquals("added", run(new MsgRequest(1, "We read the seed book.", 5), 1));
		JSONObject share = server.getState().getJSONArray("shares").getJSONObject(0);
		assertEquals("We read the seed book.", share.getString("content"));
		assertEquals(5, share.getInt("parent_share_id"));
		// An empty share and a group with no parent share each end in the server's error text
		// instead of an added event.
		assertEquals("msgError:[錯誤] The share is empty.", run(new MsgRequest(1, "", 5, 2), 2));
		assertEquals("msgError:[錯誤] This group has no parent share.", run(new MsgRequest(9, "Hello", 5), 3));
	}

	@Test
	public void parentShareContentCountsTheShares() throws Exception {
		loginParent();
		listenShares();
		String task = server.getState().getJSONArray("groups").getJSONObject(0).getJSONObject("parent_share")
				.getJSONObject("task").toString();
		// Content reports false, 2 and 0 at first, then true, 2 and 2 after two shares are added.
		assertEquals("content:" + task + "|false|2|0", run(new MsgRequest(1), 1));
		run(new MsgRequest(1, "one", 1, 2), 2);
		run(new MsgRequest(1, "two", 2, 2), 3);
		assertEquals("content:" + task + "|true|2|2", run(new MsgRequest(1, 2, ""), 4));
	}

	@Test
	public void loadQuestionnaireHoldsItAndRefusesABadId() throws Exception {
		listenQuestionnaire();
		assertEquals("load:School lunch", run(new QuestionnaireRequest(1, 0, 0), 1));
		assertEquals(2, QuestionnaireData.getData(op).getQuestionnaire().getJSONArray("questions").length());
		// Id 0 gives the out-of-index message, while an unknown id 9 gives the server's error
		// text.
		assertEquals("error:out of questionnaire index", run(new QuestionnaireRequest(0, 0, 0), 2));
		assertEquals("error:[錯誤] The questionnaire does not exist.", run(new QuestionnaireRequest(9, 0, 0), 3));
	}

	@Test
	public void sendAnswersIsHeldByTheServer() throws Exception {
		listenQuestionnaire();
		JSONArray answers = new JSONArray().put(new JSONObject().put("id", 1).put("answer", "Yes"));
		// Before login the server refuses the answers; loginParent then clears events, so the
		// successful send is event 1 again.
		assertEquals("send:[錯誤] Please log in first.", run(new QuestionnaireRequest(1, answers, 0), 1));
		loginParent();
		assertEquals("send:Success", run(new QuestionnaireRequest(1, answers, 0), 1));
		assertEquals(answers.toString(), server.getState().getJSONArray("answers").getJSONObject(0).getJSONArray("questions").toString());
		run(new QuestionnaireRequest(1, 0, 0), 2);
		// Reloading questionnaire 1 shows the sent answers held in its answers array.
		assertEquals(answers.toString(), QuestionnaireData.getData(op).getQuestionnaire().getJSONArray("answers").toString());
		// A send for id 0 reports the status "not qid" through the same send event.
		assertEquals("send:not qid", run(new QuestionnaireRequest(0, answers, 0), 3));
	}
}
