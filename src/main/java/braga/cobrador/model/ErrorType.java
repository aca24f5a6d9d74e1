/*
 * Single error code and description; updateFromJson requires both keys, throwing JSONException if
 * either is missing.
 */
package braga.cobrador.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorType {
    public String number;
    public String description;

    public void updateFromJson(JSONObject jo) throws JSONException {
        this.number = jo.getString("number");
        this.description = jo.getString("description");
    }
}
