/*
 * Clears leftover partial downloads in one folder under external storage. It does this
 * synchronously, on the thread that runs the request, and always leaves the actor free.
 */
package dli.actor.trash;

import android.os.Environment;

import dli.actor.Actor;
import dli.actor.net.DownloadActor;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.io.File;

/**
 * Deletes the temporary files that unfinished downloads left in a folder under external storage.
 */
public class TrashClearActor extends Actor {

	@Override
	public boolean canDo(IActionRequest request) {
		return request instanceof TrashClearRequest;
	}

	@Override
	public boolean execute(IActionRequest request, IOperationData op) {
		File dir = new File(Environment.getExternalStorageDirectory(), ((TrashClearRequest) request).getFolder());
		// listFiles gives null when the folder is missing or is not a directory, and then nothing
		// is deleted; subfolders are not entered.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().endsWith(DownloadActor.TEMP_SUFFIX))
					file.delete();
			}
		}
		return false;
	}
}
