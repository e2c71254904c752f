/*
 * Runs each user action through UserRequest and checks two things: the recorded listener events
 * that a run returns, and the server's live state. The actions covered are loading, logging in
 * with wrong and right passwords, logging out, registering, updating the profile, forgetting and
 * changing the password, and uploading a photo.
 */
package rct.app.attend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dli.actor.user.UserRequest;
import dli.model.DrupalUserData;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class UserTest extends AppTestCase {

	/**
	 * Linear search of the server's live users by name, giving null when there is none. Because
	 * the state is live, it also finds accounts created during the test.
	 */
	private JSONObject serverUser(String name) throws Exception {
		for (int i = 0; i < server.getState().getJSONArray("users").length(); i++) {
			JSONObject user = server.getState().getJSONArray("users").getJSONObject(i);
			if (user.getString("name").equals(name))
				return user;
		}
		return null;
	}

	private JSONObject user() {
		return DrupalUserData.getData(op).getUserData();
	}

	@Test
	public void loadUserHoldsTheSessionsUser() throws Exception {
		listenUser();
		// Before any login the loaded user has uid 0. After the teacher logs in, a load gives uid
		// 1 with the seeded main_title.
		assertEquals("load:0", run(new UserRequest(UserRequest.ACTION_USER_LOAD), 2));
		assertEquals(0, user().getInt("uid"));
		run(new UserRequest("teacher", "teach123"), 4);
		assertEquals("load:1", run(new UserRequest(UserRequest.ACTION_USER_LOAD), 5));
		assertEquals("Ms. Lin", user().getString("main_title"));
	}

	@Test
	public void logInRefusesAWrongPasswordAndLogsTheOtherUserOutFirst() throws Exception {
		listenUser();
		// A wrong password yields the server's failure message with the prefix shown, and no
		// login.
		assertEquals("error:[錯誤] Sorry, unrecognized username or password.", run(new UserRequest("parent", "nope"), 1));
		assertEquals("load:2", run(new UserRequest("parent", "parent123"), 3));
		assertEquals("login:true", events.get(1));
		// Logging in as teacher while parent is in: events 3 to 5 show a logout, a load of uid 0
		// and then the login, before teacher (uid 1) loads.
		assertEquals("load:1", run(new UserRequest("teacher", "teach123"), 7));
		assertEquals("[logout, load:0, login:true]", events.subList(3, 6).toString());
	}

	@Test
	public void logOutEndsTheSessionAndNeedsSomeoneIn() throws Exception {
		loginParent();
		assertEquals("load:0", run(new UserRequest(UserRequest.ACTION_USER_LOGOUT), 2));
		assertEquals("logout", events.get(0));
		assertEquals(0, DrupalUserData.getData(op).getUid());
		assertEquals("load:0", run(new UserRequest(UserRequest.ACTION_USER_LOAD), 4));
		// Logging out with nobody in gives this error text. It carries no prefix, unlike the
		// server failures above.
		assertEquals("error:尚未登入", run(new UserRequest(UserRequest.ACTION_USER_LOGOUT), 5));
	}

	@Test
	public void registerCreatesTheAccountAndLogsItIn() throws Exception {
		listenUser();
		// Mismatched passwords are refused with the server's message, and no account is created.
		assertEquals("error:[錯誤] The specified passwords do not match.",
				run(new UserRequest("kid", "pw1", "pw2", "", "K", "", true, "", false), 1));
		// The new account gets uid 3, one past the two seeded users. Its titles are stored on the
		// server and it becomes the loaded user.
		assertEquals("load:3", run(new UserRequest("kid", "pw1", "pw1", "kid@home.test", "K", "mother", true, "parent", true), 5));
		JSONObject created = serverUser("kid");
		assertEquals("K", created.getString("main_title"));
		assertEquals("mother", created.getString("family_title"));
		assertEquals("kid", user().getString("name"));

		// Registering while kid is in logs kid out, registers the new account and logs it in.
		events.clear();
		// teen follows as uid 4, and the user held afterwards is teen.
		assertEquals("load:4", run(new UserRequest("teen", "pw3", "pw3", "", "T", "", true, "", false), 6));
		assertEquals("T", serverUser("teen").getString("main_title"));
		assertEquals("teen", user().getString("name"));
	}

	@Test
	public void updateProfileReloadsTheChangedUser() throws Exception {
		loginParent();
		// The update reports success with an empty message, and the next load shows the new
		// main_title.
		assertEquals("update:true:", run(new UserRequest(new JSONObject().put("main_title", "Mama Chen")), 1));
		assertEquals("load:2", run(new UserRequest(UserRequest.ACTION_USER_LOAD), 2));
		assertEquals("Mama Chen", user().getString("main_title"));
	}

	@Test
	public void forgotPasswordNeedsAKnownAccount() throws Exception {
		listenUser();
		// A known name sets pass_reset_requested on the server, and an unknown one fails with the
		// name in the message.
		assertEquals("forgetPW:true:", run(new UserRequest(UserRequest.ACTION_USER_FORGET, new JSONObject().put("name", "parent")), 1));
		assertTrue(serverUser("parent").getBoolean("pass_reset_requested"));
		assertEquals("forgetPW:false:[錯誤] No account is registered as ghost.",
				run(new UserRequest(UserRequest.ACTION_USER_FORGET, new JSONObject().put("name", "ghost")), 2));
	}

	@Test
	public void changePasswordReplacesTheOldOne() throws Exception {
		loginParent();
		JSONObject change = new JSONObject().put("old_pass", "parent123").put("new_pass", "fresh456");
		assertEquals("changePW:true:", run(new UserRequest(UserRequest.ACTION_USER_CHANGE_PASSWORD, change), 1));
		// Repeating the same change fails because the old password is now fresh456. After logout,
		// parent123 is refused and fresh456 logs in.
		assertEquals("changePW:false:[錯誤] The current password is wrong.",
				run(new UserRequest(UserRequest.ACTION_USER_CHANGE_PASSWORD, change), 2));
		run(new UserRequest(UserRequest.ACTION_USER_LOGOUT), 4);
		assertEquals("error:[錯誤] Sorry, unrecognized username or password.", run(new UserRequest("parent", "parent123"), 5));
		assertEquals("load:2", run(new UserRequest("parent", "fresh456"), 7));
	}

	@Test
	public void changePhotoUploadsTheFileAndSetsItsFid() throws Exception {
		loginParent();
		File photo = File.createTempFile("photo", ".png");
		FileOutputStream out = new FileOutputStream(photo);
		// Writes a 12-byte file, so the server's record for the fid stored in the user's picture
		// field must show size 12.
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2, 3 });
		out.close();
		assertEquals("photo:true", run(new UserRequest(UserRequest.ACTION_USER_CHANGE_PHOTO, photo), 1));
		assertEquals("load:2", run(new UserRequest(UserRequest.ACTION_USER_LOAD), 2));
		int fid = user().getInt("picture");
		assertEquals(12, server.getState().getJSONObject("files").getJSONObject(String.valueOf(fid)).getInt("size"));
		assertTrue(photo.delete());
		// Once the file is deleted, the same request fails with "File not found." and no server
		// prefix.
		assertEquals("error:File not found.", run(new UserRequest(UserRequest.ACTION_USER_CHANGE_PHOTO, photo), 3));
	}
}
