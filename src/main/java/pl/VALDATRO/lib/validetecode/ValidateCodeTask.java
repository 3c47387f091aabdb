package pl.VALDATRO.lib.validetecode;

import android.os.AsyncTask;

import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.activity.SettingsActivity;

/**
 * The params order is server address, code, GCM id, UUID, withCheck. withCheck "true" asks the
 * portal to check the code, "false" only to confirm the office. The answer goes to sa.WSResult.
 */
public class ValidateCodeTask extends AsyncTask<String, Void, String> {

    public SettingsActivity sa;

    @Override
    protected String doInBackground(String... params) {
        return Network.call(params[0], "method", "validate", "code", params[1], "pushDeviceId", params[2],
                "uuid", params[3], "check", params[4]);
    }

    @Override
    protected void onPostExecute(String result) {
        sa.WSResult(result);
    }
}
