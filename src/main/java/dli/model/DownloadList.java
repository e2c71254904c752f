/*
 * Keeps tasks in two parallel lists that are filled together under the object's lock, so one index
 * finds both the URL and the file. DownloadActor reads a task by its index and, on the main
 * thread, calls taskDone. taskDone broadcasts either the saved path or the error message, and
 * DownloadListener turns that back into onTaskDone or onTaskError.
 */
package dli.model;

import android.content.Context;
import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

/**
 * Download tasks, each a URL saved into a file; a task's number is its index here. The outcome of
 * each is announced on EVENT.
 */
public class DownloadList {

	public static final String EVENT = "dli.model.DownloadList.EVENT";

	private static final int EVENT_TASK_DONE = 0;
	private static final int EVENT_TASK_ERROR = 1;

	private final ArrayList<URL> urls = new ArrayList<URL>();
	private final ArrayList<File> files = new ArrayList<File>();

	public synchronized int newTask (Context context, URL url, File file)
	{
		urls.add(url);
		files.add(file);
		// Both lists have just grown by one, so the new task's index is the size minus one, e.g. 0
		// for the first task.
		return urls.size() - 1;
	}

	public synchronized URL getUrl (int task)
	{
		// An unknown task number throws IndexOutOfBoundsException.
		return urls.get(task);
	}

	public synchronized File getFile (int task)
	{
		return files.get(task);
	}

	/**
	 * error is null when the file was saved whole.
	 */
	public void taskDone (int task, String error)
	{
		Bundle extras = new Bundle();
		extras.putInt("task", task);
		if (error == null) {
			// The path sent is the task's target file, which the finished download was renamed to.
			extras.putString("path", getFile(task).getPath());
			Singleton.dispatchEvent(EVENT, EVENT_TASK_DONE, extras);
		} else {
			extras.putString("msg", error);
			Singleton.dispatchEvent(EVENT, EVENT_TASK_ERROR, extras);
		}
	}

	public static DownloadList getData (IOperationData op)
	{
		return ((op != null && op instanceof IDownloadListOperationData) ? ((IDownloadListOperationData)op).getDownloadList() : null);
	}
	public static boolean hasData (IOperationData op)
	{
		// Also false when the getter returns null.
		return ((op != null && op instanceof IDownloadListOperationData) ? (((IDownloadListOperationData)op).getDownloadList() != null) : false);
	}

	public static interface IDownloadListOperationData
	{
		DownloadList getDownloadList ();
	}

	public static class DownloadListener extends EventListener {
		protected final void onEvent(int type, Bundle extras) {
			switch (type) {
				case EVENT_TASK_DONE: onTaskDone(extras.getInt("task"), extras.getString("path")); break;
				case EVENT_TASK_ERROR: onTaskError(extras.getInt("task"), extras.getString("msg")); break;
			}
		}

		public final String getListen() {
			return EVENT;
		}

		public void onTaskDone(int task, String path) {}
		public void onTaskError(int task, String msg) {}
	}
}
