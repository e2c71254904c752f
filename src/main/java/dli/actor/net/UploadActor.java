/*
 * Builds the multipart body itself and hands the post to DrupalApiActor.send, which supplies the
 * timeout, the delivery on the main thread and the keeping of a returned access token. The body is
 * wrapped so that each chunk written to the connection is counted and posted to the listener as
 * progress.
 */
package dli.actor.net;

import dli.actor.api.drupal.DrupalApiActor;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.core.app.api.drupal.DrupalService;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import tw.norradex.R;

/**
 * Posts an UploadRequest's file as multipart to "api/file/upload", with the client, language and
 * access token beside it, reporting the bytes sent and then the result (an object with "fid").
 */
public class UploadActor extends DrupalApiActor {

	public UploadActor(DrupalService service) {
		super(service);
	}

	@Override
	public boolean canDo(IActionRequest request) {
		return request instanceof UploadRequest;
	}

	@Override
	public boolean execute(IActionRequest request, IOperationData op) {
		UploadRequest upload = (UploadRequest) request;
		final UploadRequest.UploadListener listener = upload.getUploadListener();
		File file = upload.getFile();
		// A missing or non-regular file is answered at once, on the calling thread, with no
		// request sent.
		if (file == null || !file.isFile()) {
			listener.onResult(new DrupalApiResult(false, null, service.getContext().getString(R.string.err_file_not_found)));
			return false;
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create()
				.addTextBody("client", service.getClient().getName())
				.addTextBody("lang", service.getLang())
				.addTextBody("image", upload.isImage() ? "1" : "0");
		// The token field is left out until some earlier call has set a token.
		if (service.getAccessToken() != null)
			builder.addTextBody("access_token", service.getAccessToken());
		builder.addBinaryBody("file", file);
		final HttpEntity entity = new HttpEntityWrapper(builder.build()) {
			@Override
			public void writeTo(OutputStream out) throws IOException {
				super.writeTo(new FilterOutputStream(out) {
					private long sent;

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						// Writes the whole chunk straight to the wrapped stream; the inherited
						// version would pass it on one byte at a time.
						out.write(b, off, len);
						sent += len;
						// A copy of the running total goes to the posted Runnable, and max is the
						// length of the whole body.
						final int progress = (int) sent;
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								listener.onProgress(progress, (int) getContentLength());
							}
						});
					}
				});
			}
		};
		final String path = service.getHost() + "api/file/upload";
		// No cancel action is given, so a timeout only tells the listener; the post runs on and
		// its late result is dropped.
		send(new Callable<DrupalApiResult>() {
			@Override
			public DrupalApiResult call() {
				DrupalApiResult result = DrupalApiResult.parse(service, path, entity);
				// A failure that carries no messages gets a generic upload message, and whatever
				// data came back is kept.
				if (!result.isSuccess() && result.getMessages().length() == 0)
					return new DrupalApiResult(false, result.getData(), service.getContext().getString(R.string.err_upload));
				return result;
			}
		}, null, listener);
		return false;
	}
}
