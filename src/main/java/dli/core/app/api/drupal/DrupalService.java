package dli.core.app.api.drupal;

import android.content.Context;
import android.content.SharedPreferences;

import dli.mepub.controller.R;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Where and as whom the app calls the API. The host comes from the "api_host" setting, which the
 * "settings" preferences may override; the access token is the one the last login handed out.
 */
public class DrupalService {

	public static final String PREFS = "settings";

	public static class Client {
		private final String name;
		private final String pass;
		private final String key;

		public Client(String name, String pass, String key) {
			this.name = name;
			this.pass = pass;
			this.key = key;
		}

		public String getName() {
			return name;
		}

		public String getPass() {
			return pass;
		}

		public String getKey() {
			return key;
		}
	}

	private final Context context;
	private final Client client;
	private final DefaultHttpClient httpClient;
	private final int timeout;
	/**
	 * Set on the main thread after a result and read by worker threads; volatile makes the newest
	 * token visible to them.
	 */
	private volatile String accessToken;

	public DrupalService(Context context) {
		this.context = context;
		client = new Client(context.getString(R.string.api_client_name), context.getString(R.string.api_client_pass),
				context.getString(R.string.api_client_key));
		// The pooling manager lets the several request threads share one client at the same time.
		httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		// Read once, so a changed resource needs a new service.
		timeout = context.getResources().getInteger(R.integer.api_timeout);
	}

	/**
	 * Read on every call, so a changed setting applies to the next call.
	 */
	public String getHost() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return prefs.getString("api_host", context.getString(R.string.api_host));
	}

	public Client getClient() {
		return client;
	}

	public String getLang() {
		return context.getString(R.string.api_lang);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Milliseconds a call may take before it is cancelled.
	 */
	public int getTimeout() {
		return timeout;
	}

	public Context getContext() {
		return context;
	}
}
