/*
 * Creates the operation data and a fixed, ordered list of actors, then routes each request by
 * asking the actors in list order whether they can do it. The first actor that accepts runs the
 * request against the given operation data, and its return value becomes the result. If no actor
 * accepts, the request is logged and false is returned.
 */
package dli.model.singleton;

import android.content.Context;
import android.util.Log;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiActor;
import dli.actor.book.BookLoaderActor;
import dli.actor.msg.MsgActor;
import dli.actor.net.DownloadActor;
import dli.actor.net.UploadActor;
import dli.actor.questionnaire.QuestionnaireActor;
import dli.actor.trash.TrashClearActor;
import dli.actor.user.DrupalUserActor;
import dli.actor.user.PushMsgActor;
import dli.core.app.api.drupal.DrupalService;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;
import dli.model.operationdata.book.BookOperationData;

import java.util.ArrayList;

/**
 * Builds the operation data and every actor; a request goes to the first actor whose canDo
 * accepts it.
 */
public class Controller {
	private final ArrayList<Actor> actors = new ArrayList<Actor>();
	private final IOperationData op;

	public Controller(Context context) {
		// Built before any actor exists, and given this controller so that its requests route back
		// here.
		op = new BookOperationData(this, context);
		DrupalService service = new DrupalService(context);
		actors.add(new DrupalApiActor(service));
		actors.add(new UploadActor(service));
		actors.add(new DownloadActor(context));
		actors.add(new TrashClearActor());
		actors.add(new BookLoaderActor(context));
		actors.add(new DrupalUserActor(context));
		actors.add(new PushMsgActor(context));
		actors.add(new MsgActor(context));
		actors.add(new QuestionnaireActor(context));
	}

	public IOperationData getOperationData() {
		return op;
	}

	public boolean executeAction(IActionRequest request, IOperationData data) {
		// When two actors accept the same request, only the one earlier in the list runs it.
		for (Actor actor : actors) {
			if (actor.canDo(request))
				return actor.run(request, data);
		}
		Log.d(Singleton.MVCTrace, "no actor for " + request);
		return false;
	}
}
