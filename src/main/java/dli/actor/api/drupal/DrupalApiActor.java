package dli.actor.api.drupal;

import android.os.Handler;
import android.os.Looper;

import dli.actor.Actor;
import dli.core.app.api.drupal.DrupalApi;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.core.app.api.drupal.DrupalService;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.util.concurrent.Callable;

/**
 * Sends DrupalApiRequests off the main thread and hands each result to the request's listener on
 * the main thread. A call that takes longer than the service's timeout is cancelled, its listener
 * hears onTimeout, and its late result is dropped.
 */
public class DrupalApiActor extends Actor {
	protected final DrupalService service;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public DrupalApiActor(DrupalService service) {
		this.service = service;
	}

	@Override
	public boolean execute(IActionRequest request, IOperationData op) {
		DrupalApiRequest apiRequest = (DrupalApiRequest) request;
		final DrupalApi api = new DrupalApi(service, apiRequest);
		send(new Callable<DrupalApiResult>() {
			@Override
			public DrupalApiResult call() {
				return api.send();
			}
		}, new Runnable() {
			@Override
			public void run() {
				api.cancel();
			}
		}, apiRequest.getApiListener());
		// Always false: the result comes through the listener, so the actor never holds other
		// requests back and calls run side by side.
		return false;
	}

	@Override
	public boolean canDo(IActionRequest request) {
		return request instanceof DrupalApiRequest;
	}

	/**
	 * Runs call on its own thread; cancel (may be null) runs when the timeout comes first. A
	 * non-empty access token in the result is kept for later calls.
	 */
	protected void send(final Callable<DrupalApiResult> call, final Runnable cancel,
			final DrupalApiRequest.ApiListener listener) {
		// Only main-thread code reads or writes this flag, since both the timeout and the posted
		// result run on the handler; whichever runs first wins and the other does nothing.
		final boolean[] finished = { false };
		final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				finished[0] = true;
				if (cancel != null)
					cancel.run();
				if (listener != null)
					listener.onTimeout();
			}
		};
		// The clock starts before the thread, so thread start-up counts against the timeout.
		handler.postDelayed(timeout, service.getTimeout());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final DrupalApiResult result;
				try {
					result = call.call();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (finished[0])
							return;
						finished[0] = true;
						// The timeout runnable does not check finished, so it must be removed here
						// or the listener would also hear onTimeout.
						handler.removeCallbacks(timeout);
						String token = result.getAccessToken();
						// A null or empty token keeps the current one.
						if (token != null && token.length() > 0)
							service.setAccessToken(token);
						if (listener != null)
							listener.onResult(result);
					}
				});
			}
		}).start();
	}

	protected Handler getHandler() {
		return handler;
	}
}
