package pl.VALDATRO.lib.validetecode;

import android.os.AsyncTask;

import pl.VALDATRO.lib.Network;

/**
 * The params order is UUID, GCM id, office id, the office's server address. Registers this device
 * with the office.
 */
public class SetOfficeTask extends AsyncTask<String, Void, String> {

    protected String method = "setoffice";

    @Override
    protected String doInBackground(String... params) {
        return Network.call(params[3], "method", method, "uuid", params[0], "pushDeviceId", params[1], "officeId", params[2]);
    }
}
