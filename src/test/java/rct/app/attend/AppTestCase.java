package rct.app.attend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import dli.app.EventListener;
import dli.controller.IExcerpt;
import dli.actor.user.UserRequest;
import dli.core.app.api.drupal.DrupalService;
import dli.model.DrupalUserData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ApiServer;

/**
 * Starts the app as its host would, against a fresh stub API server, and records the events that
 * a test's listeners hear.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected Application app;
	protected ApiServer server;
	protected IOperationData op;
	protected final List<String> events = new ArrayList<String>();
	private final List<EventListener> listeners = new ArrayList<EventListener>();

	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new ApiServer(stubPort());
		// A subclass that fixes its own port leaves api_host as configured.
		if (stubPort() == 0)
			setHost(server.getHost());
		// Reset comes before start, so this test's start is the first one the Singleton sees.
		Singleton.reset();
		op = start();
	}

	/** 0 picks a free port, which the "api_host" setting is then pointed at. */
	protected int stubPort() throws Exception {
		return 0;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void setHost(String host) {
		app.getSharedPreferences(DrupalService.PREFS, 0).edit().putString("api_host", host).commit();
	}

	/** Sends START through Singleton.addExcerpt and plays the host: builds the Service it reaches. */
	protected IOperationData start() throws Exception {
		// A one-element array lets the anonymous IExcerpt hand the data out.
		final IOperationData[] given = new IOperationData[1];
		Singleton.addExcerpt(app, new IExcerpt() {
			@Override
			public void setOperationData(IOperationData data) {
				given[0] = data;
			}
		});
		// Robolectric only records started services, so the service is resolved and run here.
		// setOperationData must have fired by the end, or start returns null.
		runStartedService();
		return given[0];
	}

	@SuppressWarnings("unchecked")
	protected void runStartedService() throws Exception {
		// This is the START intent that addExcerpt sent. Without one, resolving it fails.
		Intent intent = shadowOf(app).getNextStartedService();
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		Class<? extends Service> service = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
		// create and then startCommand follow the real lifecycle. startCommand is where
		// ControllerService builds the Controller.
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}

	protected <T extends EventListener> T listen(T listener) {
		Singleton.addListener(app, listener);
		listeners.add(listener);
		return listener;
	}

	/** Records every DrupalUserData event; load carries the uid then held. */
	protected void listenUser() {
		listen(new DrupalUserData.UserListener() {
			public void onUserLogin(boolean isLogin) { events.add("login:" + isLogin); }
			public void onUserLogout() { events.add("logout"); }
			// Reads the uid when the event arrives, not when the listener was made.
			public void onUserLoad() { events.add("load:" + DrupalUserData.getData(op).getUid()); }
			public void onUserError(String msg) { events.add("error:" + msg); }
			public void onNetError(String msg) { events.add("net:" + msg); }
			public void userUpdate(boolean isSuccess, String msg) { events.add("update:" + isSuccess + ":" + msg); }
			public void changePW(boolean isSuccess, String msg) { events.add("changePW:" + isSuccess + ":" + msg); }
			public void forgetPW(boolean isSuccess, String msg) { events.add("forgetPW:" + isSuccess + ":" + msg); }
			public void changePhoto(boolean isSuccess) { events.add("photo:" + isSuccess); }
		});
	}

	/** Logs the parent in and forgets the events that gave. */
	protected void loginParent() throws InterruptedException {
		listenUser();
		// A successful login gives two events.
		run(new UserRequest("parent", "parent123"), 2);
		// Cleared so the caller's event count starts again at 1.
		events.clear();
	}

	/** Runs the main looper until n events are recorded in all, or fails after ten seconds. */
	protected void await(int n) throws InterruptedException {
		// n counts every event since the last clear, not only new ones.
		long end = System.currentTimeMillis() + 10000;
		while (events.size() < n && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep lets worker threads post their results, and the next idle delivers them.
			Thread.sleep(5);
		}
		assertTrue("waited for " + n + " events, got " + events, events.size() >= n);
	}

	/** Runs op.executeAction and waits for the n-th event. */
	protected String run(IActionRequest request, int n) throws InterruptedException {
		op.executeAction(request);
		await(n);
		// Returns the n-th event, even if more have arrived since.
		return events.get(n - 1);
	}
}
