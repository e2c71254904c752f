/*
 * Shares the book path between whoever picks a book and BookLoaderActor. It turns the loader's
 * outcome into a broadcast through Singleton.dispatchEvent, with the type and extras that
 * BookOpListener decodes back into onBookOpen or onBookError.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

/**
 * The book to open and the outcome of opening it, announced on EVENT.
 */
public class BookOpData {

	public static final String EVENT = "dli.model.BookOpData.EVENT";

	/**
	 * The event types are private, so only BookOpListener, nested here, can decode them.
	 */
	private static final int EVENT_OPEN = 0;
	private static final int EVENT_ERROR = 1;

	private String bookPath;

	public void setBookPath (String path)
	{
		bookPath = path;
	}

	public String getBookPath ()
	{
		return bookPath;
	}

	/**
	 * The opened path travels in the extra "path", which onBookOpen receives.
	 */
	public void bookOpen (String path)
	{
		Bundle extras = new Bundle();
		extras.putString("path", path);
		Singleton.dispatchEvent(EVENT, EVENT_OPEN, extras);
	}

	public void bookError (String msg)
	{
		Bundle extras = new Bundle();
		extras.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_ERROR, extras);
	}

	public static BookOpData getData (IOperationData op)
	{
		// Null when op does not carry book data.
		return ((op != null && op instanceof IBookOpOperationData) ? ((IBookOpOperationData)op).getBookOpData() : null);
	}
	public static boolean hasData (IOperationData op)
	{
		// Also false when the getter returns null.
		return ((op != null && op instanceof IBookOpOperationData) ? (((IBookOpOperationData)op).getBookOpData() != null) : false);
	}

	public static interface IBookOpOperationData
	{
		BookOpData getBookOpData ();
	}

	/**
	 * Subclasses override only the callbacks they need; other event types are ignored.
	 */
	public static class BookOpListener extends EventListener {
		protected final void onEvent(int type, Bundle extras) {
			switch (type) {
				case EVENT_OPEN: onBookOpen(extras.getString("path")); break;
				case EVENT_ERROR: onBookError(extras.getString("msg")); break;
			}
		}

		public final String getListen() {
			return EVENT;
		}

		public void onBookOpen(String path) {}
		public void onBookError(String msg) {}
	}
}
