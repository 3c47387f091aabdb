/*
 * Parses the XML reply to the URL check into a Verify holder. parseValidateURLResponse opens a
 * pull parser on the stream and expects a root ICI_WebService_IciRest element. Inside that root,
 * the text of an info element's response and status children is copied into the holder and every
 * other element is skipped. XML and IO errors are printed, not thrown, and the stream is closed in
 * every case. Verify.isReportEnable then reads a JSON flag from the stored response text.
 */
package pl.VALDATRO.lib.validateurl;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ValidateURLResponse {

    /**
     * Returns null after an XML or IO error, or when the root holds no info element, so callers
     * must check for null. nextTag moves the parser onto the root start tag.
     */
    public static ValidateURLResponse.Verify parseValidateURLResponse(InputStream in) {

        ValidateURLResponse.Verify verify =  null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            parser.nextTag();
            verify = readICI_WebService_IciRest(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return  verify;

    }

    public static ValidateURLResponse.Verify readICI_WebService_IciRest(XmlPullParser parser) throws IOException, XmlPullParserException {

        ValidateURLResponse.Verify verify =  null;
        // require throws if the root has another name. If the root holds several info elements,
        // the last one wins.
        parser.require(XmlPullParser.START_TAG, "", "ICI_WebService_IciRest");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Looks for the info tag
            if (name.equals("info")) {
                verify = readInfo(parser);
            } else {
                skip(parser);
            }
        }
        return verify;
    }

    /**
     * Must be called on a start tag. It ends on the matching end tag, so the caller's loop
     * continues with the next sibling. For example, <a><b/></a> goes from depth 1 to 2, back to 1,
     * then to 0.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * A response or status child that is missing leaves that field null.
     */
    private static ValidateURLResponse.Verify readInfo(XmlPullParser parser) throws XmlPullParserException, IOException {
        ValidateURLResponse.Verify entry = new ValidateURLResponse.Verify();

        parser.require(XmlPullParser.START_TAG, "", "info");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("response")) {
                entry.setResponse(readResponse(parser));
            } else if (name.equals("status")) {
                entry.setStatus(readStatus(parser));
            } else {
                skip(parser);
            }
        }
        return entry;
    }

    private static String readStatus(XmlPullParser parser) throws IOException, XmlPullParserException {
        String status = null;
        parser.require(XmlPullParser.START_TAG, "", "status");
        status = readText(parser);
        parser.require(XmlPullParser.END_TAG, "", "status");
        return status;
    }

    private static String readResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
        String response = null;
        parser.require(XmlPullParser.START_TAG, "", "response");
        response = readText(parser);
        parser.require(XmlPullParser.END_TAG, "", "response");
        return response;
    }

    /**
     * An empty element yields "" and the parser is already on its end tag. With text, nextTag
     * moves to the end tag, so the callers' closing require succeeds.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * message and isValid are never set in this file, and parseResponse does nothing.
     */
    public static class Verify {

        String response=null;
        String status=null;
        String message;
        boolean isValid;

        public String getResponse() {
            return response;
        }

        /**
         * Returns false only when the response is JSON whose "zglos" value reads as "0". A null or
         * non-JSON response, or a missing key, throws inside the try and so leaves it true.
         */
        public boolean isReportEnable() {

            boolean enable = true;

            try{
                JSONObject json = new JSONObject(response);
                String zglos = json.getString("zglos");

                if ("0".equals(zglos)) {
                    enable = false;
                }

            }catch (Exception e){}

            return enable;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void parseResponse() {}

    }

}
