/*
 * Builds an ErrorResponse from raw JSON text, keeping only error entries that carry both number
 * and description.
 */
package braga.cobrador.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponse {
    public ArrayList<ErrorType> error;

    public static ErrorResponse convertJsonToErrorResponse(String jsonString)
            throws JSONException {
        ErrorResponse errorResponse = new ErrorResponse();

        JSONObject jo = new JSONObject(jsonString);
        if (jo.has("error")) {
            // The error value must be an array here, otherwise getJSONArray throws.
            JSONArray errors = jo.getJSONArray("error");
            for (int i = 0; i < errors.length(); i++) {
                JSONObject err = errors.getJSONObject(i);
                if (err.has("number") && err.has("description")) {
                    ErrorType errorType = new ErrorType();
                    errorType.number = err.getString("number");
                    errorType.description = err.getString("description");
                    // Created lazily, so the list stays null when the key is absent or no entry
                    // qualifies, e.g. [{"number":"1"}]; callers must check for null.
                    if (errorResponse.error == null) {
                        errorResponse.error = new ArrayList<ErrorType>();
                    }
                    errorResponse.error.add(errorType);
                }
            }
        }
        return errorResponse;
    }
}
