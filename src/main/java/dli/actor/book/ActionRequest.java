package dli.actor.book;

import dli.model.action.IActionRequest;

/**
 * Base of every request; the subclass constructors set actionType.
 */
public class ActionRequest implements IActionRequest {
	/**
	 * 0 unless a subclass constructor sets it; DownloadListRequest and UrlDownloadRequest leave it
	 * so.
	 */
	protected int actionType;

	@Override
	public int getActionType() {
		return actionType;
	}
}
