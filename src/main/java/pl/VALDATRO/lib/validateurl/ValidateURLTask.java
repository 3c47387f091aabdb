/*
 * Checks a server URL off the UI thread and reports the result string back on the UI thread. The
 * three string arguments go to Network.callValidateURLTask, and onPostExecute hands the reply to
 * sa, so, or both if both are set.
 */
package pl.VALDATRO.lib.validateurl;

import android.app.Activity;
import android.os.AsyncTask;

import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.SelectOfficeActivity;
import pl.VALDATRO.lib.activity.SettingsActivity;

public class ValidateURLTask extends AsyncTask<String, Void, String> {

    public SettingsActivity sa;
    public SelectOfficeActivity so;
    public Activity activity;
    MainActivity ma;

    @Override
    protected String doInBackground(String... params) {

        // Expects the URL, the GCM id and the UUID in that order; fewer than three arguments
        // throws.
        String url = params[0];
        String gcm = params[1];
        String uuid = params[2];

        return Network.callValidateURLTask(url, gcm, uuid, activity);
    }

    @Override
    protected void onPostExecute(String result) {

        if (sa!=null) {
            sa.OnValidateURLTaskResult(result);
        }
        if (so!=null) {
            so.OnValidateURLTaskResult(result);
        }
    }

}
