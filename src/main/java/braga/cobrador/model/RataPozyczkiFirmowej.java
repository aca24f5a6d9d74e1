/*
 * Holds one company-loan installment parsed from a server JSON object, together with its
 * components. convert reads every scalar field with the strict getters, so a missing key or a
 * wrong type throws JSONException to the caller. It then builds the component list through
 * setSkladoweRaty.
 */
package braga.cobrador.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RataPozyczkiFirmowej {

    /**
     * Status values that RataPozyczkiFirmowejSplacana compares to choose between a regular
     * installment and a deferral.
     */
    public static final String STATUS_REGULAR = "regularna";
    public static final String STATUS_POSTPONE = "odroczona";

    public Double kwota;
    public Double kwotaWymagana;
    public Double kwotaZaplacona;
    public Integer numer;
    public String status;
    public String dataPlatnosci;
    public Integer idRataPozyczkiFirmowej;

    public ArrayList<SkladowaRatyPozyczkiFirmowej> skladowe;

    public static RataPozyczkiFirmowej convert(JSONObject ro) throws JSONException {
        RataPozyczkiFirmowej r = new RataPozyczkiFirmowej();
        r.kwota = ro.getDouble("kwota");
        r.kwotaWymagana = ro.getDouble("kwotaWymagana");
        r.kwotaZaplacona = ro.getDouble("kwotaZaplacona");
        r.numer = ro.getInt("numer");
        r.status = ro.getString("status");
        r.dataPlatnosci = ro.getString("dataPlatnosci");
        r.idRataPozyczkiFirmowej = ro.getInt("idRataPozyczkiFirmowej");

        r.skladowe = setSkladoweRaty(r, ro.getJSONArray("skladowe"));
        return r;
    }

    /**
     * Each element goes through SkladowaRatyPozyczkiFirmowej.updateFromJSON, which catches its own
     * parse errors, so only an element that is not an object makes this throw; an empty array
     * gives an empty list.
     */
    protected static ArrayList<SkladowaRatyPozyczkiFirmowej> setSkladoweRaty(RataPozyczkiFirmowej rata, JSONArray array) throws
            JSONException {
        ArrayList<SkladowaRatyPozyczkiFirmowej> updatedItems = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            updatedItems.add(SkladowaRatyPozyczkiFirmowej.updateFromJSON(object));
        }

        return updatedItems;
    }
}
