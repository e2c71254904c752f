/*
 * Asks DownloadActor to save one URL into a file; its outcome is only logged, never announced as
 * an event.
 */
package dli.actor.net;

import dli.actor.book.ActionRequest;

import java.io.File;
import java.net.URL;

public class UrlDownloadRequest extends ActionRequest {
	private final URL url;
	private final File file;

	public UrlDownloadRequest(URL url, File file) {
		this.url = url;
		this.file = file;
	}

	public URL getUrl() {
		return url;
	}

	public File getFile() {
		return file;
	}
}
