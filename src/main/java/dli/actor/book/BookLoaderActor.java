package dli.actor.book;

import android.content.Context;

import dli.actor.Actor;
import dli.model.BookOpData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.io.FileInputStream;
import java.io.IOException;

import tw.norradex.R;

/**
 * Opens the book file at the request's path, or at the one set on BookOpData, and reports it
 * opened, or the error, through BookOpData. Showing the book is the reader's work, not this one's.
 */
public class BookLoaderActor extends Actor {
	private final Context context;

	public BookLoaderActor(Context context) {
		this.context = context;
	}

	@Override
	public boolean canDo(IActionRequest request) {
		return request instanceof BookLoaderRequest;
	}

	@Override
	public boolean execute(IActionRequest request, IOperationData op) {
		BookOpData book = BookOpData.getData(op);
		String path = ((BookLoaderRequest) request).getPath();
		if (path == null)
			path = book.getBookPath();
		try {
			if (path == null)
				throw new IOException("no book path");
			// Opening and closing only checks that the file can be read; nothing is read.
			new FileInputStream(path).close();
			book.bookOpen(path);
		} catch (IOException e) {
			// Every IOException, a missing path included, is reported as file not found.
			book.bookError(context.getString(R.string.err_file_not_found));
		}
		// Opening ends here, so the next queued request runs at once.
		return false;
	}
}
