package dli.model.singleton;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The start: Singleton sends "<package>.START" here, and every start command hands a new
 * Controller to Singleton, which keeps the first operation data.
 */
public class ControllerService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command builds a new Controller with a full set of actors.
		Singleton.setController(new Controller(getApplicationContext()));
		// START_STICKY asks the system to restart the service after it is killed, and that restart
		// builds a Controller again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
