package pl.VALDATRO.lib.validetecode;

import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.validateurl.ValidateURLResponse;

public class ValidateCodeResponse {

    /**
     * Reads the portal's answer to a code check: valid when its status is "success", and the
     * message is the answer's response text.
     */
    public static class Verify extends ValidateURLResponse.Verify {

        public String message;
        public boolean isValid;

        @Override
        public void parseResponse() {
            ValidateURLResponse.Verify answer = Network.read(getResponse());
            isValid = answer != null && "success".equals(answer.getStatus());
            message = answer != null ? answer.getResponse() : "Brak odpowiedzi serwera";
        }
    }
}
