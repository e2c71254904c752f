package dli.actor.api.drupal;

import dli.model.action.IActionRequest;

/**
 * An ApiListener for one page of a list; it keeps the request that asked for the list.
 */
public abstract class ApiPagerListener implements DrupalApiRequest.ApiListener {
	private final IActionRequest request;

	/**
	 * The request is kept so each page's result can be tied to the list request that asked.
	 */
	public ApiPagerListener(IActionRequest request) {
		this.request = request;
	}

	public IActionRequest getRequest() {
		return request;
	}
}
