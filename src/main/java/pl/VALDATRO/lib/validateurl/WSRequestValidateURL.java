/*
 * Builds the JSON body of the "info" request from pushId and uuid, then Base64-encodes it; with
 * DEFAULT flags the output contains line breaks.
 */
package pl.VALDATRO.lib.validateurl;

import android.util.Base64;

public class WSRequestValidateURL {

    public String pushId;
    public String uuid;

    public String toBase64(){

        String json;

        // A null field appears as the text null inside the quotes.
        json="{"+
                "\"method\":\"info\","+
                "\"pushDeviceId\":\""+pushId+"\","+
                "\"uuid\":\""+uuid+"\""+
                "}";

        byte[] toEncodeAsBytes = json.getBytes();
        String encoded = Base64.encodeToString(toEncodeAsBytes, Base64.DEFAULT);

        return encoded;
    }

}
