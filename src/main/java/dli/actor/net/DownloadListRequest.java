package dli.actor.net;

import dli.actor.book.ActionRequest;

/**
 * Runs a task of the DownloadList.
 */
public class DownloadListRequest extends ActionRequest {
	private final int task;

	/**
	 * task is an index into the DownloadList, as newTask returned it.
	 */
	public DownloadListRequest(int task) {
		this.task = task;
	}

	public int getTask() {
		return task;
	}
}
