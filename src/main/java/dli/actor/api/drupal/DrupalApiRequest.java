/*
 * Carries one API call: the action, optional JSON params, an encrypt mode and an optional page,
 * plus the listener that DrupalApiActor.send calls back. DrupalApi reads the fields through
 * DrupalApiCmd when it builds the call.
 */
package dli.actor.api.drupal;

import dli.actor.book.ActionRequest;
import dli.core.app.api.drupal.DrupalApiCmd;
import dli.core.app.api.drupal.DrupalApiResult;

import org.json.JSONObject;

/**
 * One call of the API; its listener hears the result, or the timeout, on the main thread.
 */
public class DrupalApiRequest extends ActionRequest implements DrupalApiCmd {

	public interface ApiListener {
		void onResult(DrupalApiResult result);

		void onTimeout();
	}

	private final String action;
	private final JSONObject params;
	private final int encrypt;
	private int pageSize;
	private int pageNo;
	private ApiListener listener;

	/**
	 * The shorter constructors chain down with params null and encrypt 0.
	 */
	public DrupalApiRequest(String action) {
		this(action, null);
	}

	public DrupalApiRequest(String action, JSONObject params) {
		this(action, params, 0);
	}

	public DrupalApiRequest(String action, JSONObject params, int encrypt) {
		this.action = action;
		this.params = params;
		this.encrypt = encrypt;
	}

	/**
	 * Until this is called, both page values stay 0.
	 */
	public void setPager(int pageSize, int pageNo) {
		this.pageSize = pageSize;
		this.pageNo = pageNo;
	}

	/**
	 * If this is left null, the call still runs, but nobody hears its result or its timeout.
	 */
	public void setApiListener(ApiListener listener) {
		this.listener = listener;
	}

	public ApiListener getApiListener() {
		return listener;
	}

	public String getAction() {
		return action;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public JSONObject getParams() {
		return params;
	}

	public int getEncrypt() {
		return encrypt;
	}
}
