/*
 * Postal address with five string fields, read from and written to JSON under the same keys, so
 * getJSONObject output can be read back by importFromJson.
 */
package braga.cobrador.model;

import org.json.JSONException;
import org.json.JSONObject;

class AdresType {

    public String kodPocztowy;
    public String miejscowosc;
    public String ulica;
    public String numerDomu;
    public String numerLokalu;

    public static AdresType importFromJson(JSONObject jo) throws JSONException {
        AdresType at = new AdresType();
        // Each key is required; a missing one throws JSONException.
        at.kodPocztowy = jo.getString("kodPocztowy");
        at.miejscowosc = jo.getString("miejscowosc");
        at.ulica = jo.getString("ulica");
        at.numerDomu = jo.getString("numerDomu");
        at.numerLokalu = jo.getString("numerLokalu");
        return at;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("kodPocztowy", this.kodPocztowy);
        jo.put("miejscowosc", this.miejscowosc);
        jo.put("ulica", this.ulica);
        jo.put("numerDomu", this.numerDomu);
        jo.put("numerLokalu", this.numerLokalu);
        return jo;
    }
}
