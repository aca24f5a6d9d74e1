/*
 * Parses a server response whose lista array holds cash transfers into PrzekazGotowkowyType
 * objects.
 */
package braga.cobrador.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrzekazListResponse {

    protected ArrayList<PrzekazGotowkowyType> przekazy;

    public PrzekazListResponse(String response) {
        try {
            // The list is created before any parsing, so getPrzekazy never returns null, even when
            // parsing fails.
            this.przekazy = new ArrayList<PrzekazGotowkowyType>();
            JSONObject jsonObject = new JSONObject(response);

            JSONArray items = jsonObject.getJSONArray("lista");

            for (int i = 0; i < items.length(); i++) {
                JSONObject obj = items.getJSONObject(i);

                PrzekazGotowkowyType pt = PrzekazGotowkowyType.importFromJson(obj);
                this.przekazy.add(pt);
            }

        } catch (JSONException e) {
            // After a failure the list keeps the transfers parsed before the bad item, and the
            // error is only logged.
            Log.d("CobradorLog", Log.getStackTraceString(e));
        }

    }

    public ArrayList<PrzekazGotowkowyType> getPrzekazy() {
        return this.przekazy;
    }

}
