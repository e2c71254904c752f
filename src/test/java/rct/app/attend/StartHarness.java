package rct.app.attend;

import dli.actor.msg.MsgRequest;
import dli.actor.user.UserRequest;
import dli.model.DrupalUserData;
import dli.model.MsgWallData;

import java.net.URL;

import org.junit.Test;

/**
 * Starts the app from its Service in Robolectric against the stub API server on the port of the
 * "api_host" setting, logs in and loads the message wall:
 * mvn -B test -Dtest=StartHarness -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartHarness extends AppTestCase {

	@Override
	protected int stubPort() throws Exception {
		// The stub server must listen on the port of the api_host setting so that the app's
		// requests reach it. A URL with no explicit port gives -1 here.
		return new URL(app.getString(R.string.api_host)).getPort();
	}

	@Test
	public void run() throws Exception {
		System.out.println("started: " + op.getClass().getName() + " through " + server.getHost());
		listen(new DrupalUserData.UserListener() {
			@Override
			public void onUserLoad() {
				events.add("user " + DrupalUserData.getData(op).getUserData());
			}
		});
		listen(new MsgWallData.MsgWallListener() {
			@Override
			public void onMsgListProgress(int pages, int total) {
				events.add("wall page " + pages + " of " + total + ": " + MsgWallData.getData(op).getMsgList());
			}
		});
		// The login has to finish before the wall request, which is sent as the user it logs in.
		System.out.println(run(new UserRequest("parent", "parent123"), 1));
		System.out.println(run(new MsgRequest(null, 0, null, false, true), 2));
	}
}
