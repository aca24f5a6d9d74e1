/*
 * Turns the "zaleglosc" array of a JSON reply into a list of Zaleglosc objects, one per element,
 * built by Zaleglosc.importFromJson and read back through getZalegloscs.
 */
package braga.cobrador.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZaleglosciResponse {

    protected ArrayList<Zaleglosc> zalegloscs;

    public ZaleglosciResponse(String resp) {

        try {
            // The list is created before parsing, so a JSON error leaves an empty or partly filled
            // list rather than none.
            this.zalegloscs = new ArrayList<Zaleglosc>();

            JSONObject jsonObject = new JSONObject(resp);

            JSONArray lista = jsonObject.getJSONArray("zaleglosc");

            for (int i = 0; i < lista.length(); i++) {
                zalegloscs.add(Zaleglosc.importFromJson(lista.getJSONObject(i)));
            }

        } catch (JSONException e) {
            Log.d("CobradorLog", e.getStackTrace().toString());
        }

    }

    public ArrayList<Zaleglosc> getZalegloscs() {
        return zalegloscs;
    }
}
