package galrolor.renlalor.renlalor.utils;

import android.os.AsyncTask;

/**
 * Base of the app's tasks: doInBackground runs on the shared thread pool, onPostExecute on the main thread.
 */
public abstract class FLAsyncTask extends AsyncTask<Void, Void, Void> {

    public void startTask() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
