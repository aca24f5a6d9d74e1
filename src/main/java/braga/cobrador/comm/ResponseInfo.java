package braga.cobrador.comm;

import braga.cobrador.model.ErrorType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klasa wynikowa dla AsynkTask-a Http
 */
public class ResponseInfo {

    public ResponseInfo() {
        checkedIntegrity = false;
    }

    /**
     * -1 marks a failure set by the client rather than an HTTP status.
     */
    public Integer code;

    public String response;
    /**
     * True only when both request and response carried "serial" and the values matched.
     */
    public Boolean checkedIntegrity;

    /**
     * Never returns null. The result is an empty ErrorType when the response is null or not JSON, has no
     * "error" key, or has an empty error array; otherwise it holds the first error only.
     */
    public ErrorType getError() {
        ErrorType result = null;
        try {
            result = new ErrorType();
            JSONObject responseJson = new JSONObject(response);
            if (responseJson.has("error")) {
                JSONArray errorJson = responseJson.getJSONArray("error");
                result.updateFromJson(errorJson.getJSONObject(0));
            }
        } catch (IndexOutOfBoundsException e) {
            result = new ErrorType();
        } catch (JSONException | NullPointerException e) {
            result = new ErrorType();
        }
        return result;
    }
}
