/*
 * Starts each download on a new thread of its own, so downloads run side by side and never queue
 * in Actor. save streams the response into a temporary file and then renames it. The worker logs
 * any error and, for DownloadList tasks only, posts taskDone to the main thread with null on
 * success or with the message.
 */
package dli.actor.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import dli.actor.Actor;
import dli.model.DownloadList;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tw.norradex.R;

/**
 * Downloads a URL into a file off the main thread. The bytes go to a temporary file beside it,
 * renamed when whole, so the file never exists half written. A DownloadList task's outcome is
 * reported to the DownloadList on the main thread.
 */
public class DownloadActor extends Actor {
	/**
	 * A partial file is the target path plus this ending, e.g. book.epub.part; TrashClearActor
	 * deletes files that end with it.
	 */
	public static final String TEMP_SUFFIX = ".part";

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public DownloadActor(Context context) {
		this.context = context;
	}

	@Override
	public boolean canDo(IActionRequest request) {
		return request instanceof DownloadListRequest || request instanceof UrlDownloadRequest;
	}

	@Override
	public boolean execute(IActionRequest request, IOperationData op) {
		if (request instanceof DownloadListRequest) {
			DownloadList list = DownloadList.getData(op);
			int task = ((DownloadListRequest) request).getTask();
			download(list.getUrl(task), list.getFile(task), list, task);
		} else {
			UrlDownloadRequest urlRequest = (UrlDownloadRequest) request;
			// With no list, the task number is unused and the outcome is only logged.
			download(urlRequest.getUrl(), urlRequest.getFile(), null, 0);
		}
		// Returning false keeps this actor free, so the next request starts at once instead of
		// waiting for actionComolete.
		return false;
	}

	private void download(final URL url, final File file, final DownloadList list, final int task) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String error = save(url, file);
				if (error != null)
					Log.w("DownloadActor", url + ": " + error);
				if (list != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							list.taskDone(task, error);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Returns null when the file is saved, else the reason it is not.
	 */
	private String save(URL url, File file) {
		File dir = file.getParentFile();
		// A bare file name has no parent, so no folder is created for it.
		if (dir != null && !dir.exists() && !dir.mkdirs())
			return context.getString(R.string.err_mkdir_download);
		InputStream in;
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Any status but 200, such as 404, counts as not available.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return context.getString(R.string.err_download_not_available);
			in = connection.getInputStream();
		} catch (IOException e) {
			return context.getString(R.string.err_download_not_available);
		}
		File temp = new File(file.getPath() + TEMP_SUFFIX);
		try {
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the stream, which ends the copy.
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
			// A failed rename becomes an IOException, so the catch below removes the temporary
			// file and reports a save failure.
			if (!temp.renameTo(file))
				throw new IOException("rename failed");
			return null;
		} catch (IOException e) {
			temp.delete();
			return context.getString(R.string.err_download_save_fail);
		}
	}
}
