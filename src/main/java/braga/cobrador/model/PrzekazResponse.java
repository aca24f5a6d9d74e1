/*
 * Parses a single-transfer response holding the transfer and its printout text; any JSONException
 * is swallowed.
 */
package braga.cobrador.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PrzekazResponse {

    public String wydruk;
    public PrzekazGotowkowyType przekaz;

    public PrzekazResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject przekazResponse = jsonObject.getJSONObject("przekaz");

            this.przekaz = PrzekazGotowkowyType.importFromJson(przekazResponse);
            // Read after przekaz, so a missing wydruk leaves przekaz set and wydruk null.
            this.wydruk = jsonObject.getString("wydruk");

        } catch (JSONException e) {
        }

    }
}
