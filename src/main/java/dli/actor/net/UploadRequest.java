package dli.actor.net;

import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.book.ActionRequest;

import java.io.File;

/**
 * Uploads a file to the API; isImage marks an image, the only kind a user picture takes.
 */
public class UploadRequest extends ActionRequest {

	/**
	 * Called on the main thread with bytes sent so far and the whole body length.
	 */
	public interface UploadListener extends DrupalApiRequest.ApiListener {
		void onProgress(int progress, int max);
	}

	private final File file;
	private final boolean isImage;
	private UploadListener listener;

	public UploadRequest(File file, boolean isImage) {
		this.file = file;
		this.isImage = isImage;
	}

	/**
	 * Must be set before the request runs; UploadActor calls it without a null check.
	 */
	public void setUploadListener(UploadListener listener) {
		this.listener = listener;
	}

	public UploadListener getUploadListener() {
		return listener;
	}

	public File getFile() {
		return file;
	}

	public boolean isImage() {
		return isImage;
	}
}
