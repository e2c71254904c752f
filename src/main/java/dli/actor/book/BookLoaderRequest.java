package dli.actor.book;

/**
 * Opens a book; a null path means the one set on BookOpData.
 */
public class BookLoaderRequest extends ActionRequest {
	private final String path;

	/**
	 * actionType is stored as given; this class gives it no meaning.
	 */
	public BookLoaderRequest(int actionType, String path) {
		this.actionType = actionType;
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
