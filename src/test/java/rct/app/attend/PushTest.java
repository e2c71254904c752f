/*
 * Checks push registration requests for a logged-in parent. Adding an id stores it on the stub
 * server with its key source, deleting it removes it, and deleting it again reports the server's
 * error.
 */
package rct.app.attend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import dli.actor.user.PushMsgRequest;
import dli.model.PushMsgData;

import org.junit.Test;

public class PushTest extends AppTestCase {

	private void listenPush() {
		listen(new PushMsgData.PushMsgListener() {
			public void onAddReg(boolean isSuccess, String msg) { events.add("add:" + isSuccess + ":" + msg); }
			public void onDelReg(boolean isSuccess, String msg) { events.add("del:" + isSuccess + ":" + msg); }
		});
	}

	@Test
	public void addPushIdIsHeldByTheServer() throws Exception {
		loginParent();
		listenPush();
		// A success with no message leaves nothing after the last colon, because the listener
		// receives an empty string.
		assertEquals("add:true:", run(new PushMsgRequest(PushMsgRequest.ACTION_ADD, "reg-1", "gcm", null), 1));
		assertEquals("gcm", server.getState().getJSONObject("push_regs").getJSONObject("reg-1").getString("key_source"));
	}

	@Test
	public void deletePushIdRemovesItAndRefusesAnUnknownOne() throws Exception {
		loginParent();
		listenPush();
		run(new PushMsgRequest(PushMsgRequest.ACTION_ADD, "reg-1", "gcm", null), 1);
		// This is event 2 because the add above produced event 1 after loginParent cleared the
		// login events.
		assertEquals("del:true:", run(new PushMsgRequest(PushMsgRequest.ACTION_DELETE, "reg-1", "gcm", "parent"), 2));
		assertFalse(server.getState().getJSONObject("push_regs").has("reg-1"));
		assertEquals("del:false:[錯誤] The registration id is not registered for this account.",
				run(new PushMsgRequest(PushMsgRequest.ACTION_DELETE, "reg-1", "gcm", "parent"), 3));
	}
}
