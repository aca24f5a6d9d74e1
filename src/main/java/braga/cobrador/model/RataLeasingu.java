/*
 * Leasing instalment built from a JSON object, including its list of components. Any missing key
 * throws JSONException out of convert, so no partly filled instalment is returned.
 */
package braga.cobrador.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RataLeasingu {

    /**
     * Possible values of status: a deferred or a regular instalment.
     */
    public static final String STATUS_POSTPONE = "odroczona";
    public static final String STATUS_REGULAR  = "regularna";

    public Integer idRataLeasingu;
    public Integer numer;
    public Double kwota;
    public Double kwotaWymagana;
    public Double kwotaZaplacona;
    public String status;
    public String dataPlatnosci;

    public ArrayList<SkladowaRatyLeasingu> skladowe;

    public static RataLeasingu convert(JSONObject objekt) throws JSONException {
        RataLeasingu rata = new RataLeasingu();
        rata.kwota = objekt.getDouble("kwota");
        rata.kwotaWymagana = objekt.getDouble("kwotaWymagana");
        rata.kwotaZaplacona = objekt.getDouble("kwotaZaplacona");
        rata.numer = objekt.getInt("numer");
        rata.status = objekt.getString("status");
        rata.dataPlatnosci = objekt.getString("dataPlatnosci");
        rata.idRataLeasingu = objekt.getInt("idRataLeasingu");
        rata.skladowe = setSkladoweRaty(rata, objekt.getJSONArray("skladowe"));
        return rata;
    }

    /**
     * Builds one SkladowaRatyLeasingu per array element in order; an empty array gives an empty
     * list.
     */
    protected static ArrayList<SkladowaRatyLeasingu> setSkladoweRaty(RataLeasingu rata, JSONArray skladowaSource) throws JSONException {
        ArrayList<SkladowaRatyLeasingu> skladowa = new ArrayList<>();
        for (int i = 0; i < skladowaSource.length(); i++) {
            JSONObject obj = skladowaSource.getJSONObject(i);
            SkladowaRatyLeasingu s = SkladowaRatyLeasingu.updateFromJSON(obj);
            skladowa.add(s);
        }
        return skladowa;
    }

}
