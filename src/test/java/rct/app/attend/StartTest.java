/*
 * Checks the shared operation data and its event wiring. The object handed out at start reaches an
 * excerpt registered later. A reset followed by new registrations produces a different object,
 * which that excerpt then receives. Typed listeners hear both dispatched events and events raised
 * by the model, in order, and stop hearing them once removed.
 */
package rct.app.attend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import dli.actor.user.UserRequest;
import dli.controller.IExcerpt;
import dli.model.DrupalUserData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void startHandsTheOperationDataToEveryExcerptAndStartsAgainAfterReset() throws Exception {
		assertNotNull(op);
		assertSame(op, Singleton.getOperationData());
		final IOperationData[] late = new IOperationData[1];
		IExcerpt lateExcerpt = new IExcerpt() {
			@Override
			public void setOperationData(IOperationData data) {
				late[0] = data;
			}
		};
		// The data already exists, so registering now hands the same object to the excerpt at
		// once, and this registration queues no further service start.
		Singleton.addExcerpt(app, lateExcerpt);
		assertSame(op, late[0]);
		assertNull(shadowOf(app).getNextStartedService());

		listen(new DrupalUserData.UserListener() {
			@Override
			public void onUserLoad() {
				events.add("load");
			}
		});
		assertEquals("load", run(new UserRequest(UserRequest.ACTION_USER_LOAD), 1));

		// After the reset, start() must give a fresh object that is not op, and the registered
		// excerpt must be handed that same fresh object.
		Singleton.reset();
		Singleton.addExcerpt(app, lateExcerpt);
		// Without a context, the one stored by the call before sends START.
		Singleton.addExcerpt(null, lateExcerpt);
		IOperationData again = start();
		assertNotNull(again);
		assertNotSame(op, again);
		assertSame(again, late[0]);
	}

	@Test
	public void listenersHearTypedEventsUntilRemoved() throws Exception {
		DrupalUserData.UserListener listener = listen(new DrupalUserData.UserListener() {
			@Override
			public void onUserLogin(boolean isLogin) {
				events.add("login:" + isLogin);
			}

			@Override
			public void onUserError(String msg) {
				events.add("error:" + msg);
			}
		});
		Bundle data = new Bundle();
		data.putString("msg", "boom");
		Singleton.dispatchEvent(DrupalUserData.EVENT, 3, data);
		DrupalUserData.getData(op).setUid(7);
		// The expected list shows the order: the dispatched bundle's msg arrives first as
		// error:boom, then setUid(7) is heard as login:true.
		await(2);
		assertEquals("[error:boom, login:true]", events.toString());

		Singleton.removeListener(app, listener);
		DrupalUserData.getData(op).userError("late");
		// Nothing is awaited after removal, so the main looper is idled to run any posted
		// delivery; the count staying at 2 shows the removed listener never got "late".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, events.size());
	}
}
