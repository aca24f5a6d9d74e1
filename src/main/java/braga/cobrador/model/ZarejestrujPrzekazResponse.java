/*
 * Reads the optional "wydruk" and "info" strings from a JSON reply. Each stays null when its key
 * is absent or JSON null, and both stay null when the text cannot be parsed.
 */
package braga.cobrador.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ZarejestrujPrzekazResponse extends BaseModel {
    public String wydruk = null;
    public String info = null;

    public ZarejestrujPrzekazResponse(String resp) {

        try {
            JSONObject jsonObject = new JSONObject(resp);

            if (jsonObject.has("wydruk") && !jsonObject.isNull("wydruk")) {
                this.wydruk = jsonObject.getString("wydruk");
            }

            if (jsonObject.has("info") && !jsonObject.isNull("info")) {
                this.info = jsonObject.getString("info");
            }

        } catch (JSONException e) {
        }

    }

}
