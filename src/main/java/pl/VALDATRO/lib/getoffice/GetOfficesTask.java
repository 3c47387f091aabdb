/*
 * Runs one office directory request off the main thread. It turns the response text, a JSON array
 * of objects with caption, url and id, into Office objects and passes the list to the settings
 * screen on the main thread.
 */
package pl.VALDATRO.lib.getoffice;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.Office;
import pl.VALDATRO.lib.activity.SettingsActivity;
import pl.VALDATRO.lib.validateurl.ValidateURLResponse;

/**
 * The params order is UUID, GCM id. Fetches the office directory and hands the list, or null when
 * it can't be had, to sa.setOffices.
 */
public class GetOfficesTask extends AsyncTask<String, Void, ArrayList<Office>> {

    /** The office directory's address. */
    public static String directory = "http://localhost:8080/";

    /**
     * Must be set before execute, because onPostExecute calls it without a null check.
     */
    public SettingsActivity sa;

    @Override
    protected ArrayList<Office> doInBackground(String... params) {
        // Posts a base64 JSON object with method "offices", uuid and pushDeviceId to the directory
        // address. Network.read gives null both when the post fails and when the answer is no
        // readable portal XML.
        ValidateURLResponse.Verify verify = Network.read(Network.call(directory, "method", "offices", "uuid", params[0], "pushDeviceId", params[1]));
        if (verify == null) {
            return null;
        }
        try {
            // One element without caption, url or id, or a response that is no JSON array, throws
            // here. The task then returns null rather than a partial list.
            JSONArray list = new JSONArray(verify.getResponse());
            ArrayList<Office> offices = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                offices.add(new Office(o.getString("caption"), o.getString("url"), o.getInt("id")));
            }
            return offices;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Office> offices) {
        // Runs on the main thread, so the screen may update its views directly. It also gets null
        // when the directory could not be read.
        sa.setOffices(offices);
    }
}
