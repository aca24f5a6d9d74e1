/*
 * Record with an id, name, address, email and phone, converted to and from JSON. getDummy supplies
 * a placeholder entry, and toString returns the name so lists show it directly.
 */
package braga.cobrador.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OddzialType extends BaseModel {
    public Integer idOddzial;
    public String nazwa;
    public AdresType adres;
    public String email;
    public String telefonKomorkowy;

    /**
     * Every key is read with a get method, so a missing or mistyped key throws JSONException. The
     * address is built through AdresType.importFromJson.
     */
    public static OddzialType importFromJson(JSONObject jo) throws JSONException{
        OddzialType o = new OddzialType();

        o.idOddzial = jo.getInt("idOddzial");
        o.nazwa = jo.getString("nazwa");
        o.adres = AdresType.importFromJson(jo.getJSONObject("adres"));
        o.email = jo.getString("email");
        o.telefonKomorkowy = jo.getString("telefonKomorkowy");

        return o;
    }

    public static OddzialType getDummy() {
        OddzialType oddzialType = new OddzialType();
        oddzialType.idOddzial = null;
        oddzialType.nazwa = "-= Wybierz =-";

        return oddzialType;
    }

    public String toString() {
        return this.nazwa;
    }

    /**
     * Mirrors importFromJson key for key. adres must be non-null, which the getDummy placeholder
     * does not satisfy.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("idOddzial", idOddzial);
        jo.put("nazwa", nazwa);
        jo.put("adres", adres.getJSONObject());
        jo.put("email", email);
        jo.put("telefonKomorkowy", telefonKomorkowy);

        return jo;
    }
}
