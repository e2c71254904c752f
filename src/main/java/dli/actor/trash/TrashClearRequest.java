package dli.actor.trash;

import dli.actor.book.ActionRequest;

/**
 * Removes the temporary download files left in a folder under external storage.
 */
public class TrashClearRequest extends ActionRequest {
	private final String folder;

	public TrashClearRequest(int actionType, String folder) {
		this.actionType = actionType;
		// folder is relative to the external storage root, where TrashClearActor joins it.
		this.folder = folder;
	}

	public String getFolder() {
		return folder;
	}
}
