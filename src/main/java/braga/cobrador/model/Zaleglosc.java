/*
 * Overdue item parsed from JSON, plus a prompt entry for selection lists whose label comes from
 * toString.
 */
package braga.cobrador.model;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Zaleglosc extends BaseModel {

    public Integer idKategoria;
    public BigInteger idObiekt;
    public String obiektNumerUmowy;
    public String obiektOpis;
    public Integer idFirma;
    public String nazwaFirmy;
    public Double kwota;
    public String oczekiwanaDataSplaty;
    
    public Double oplataNaliczona = null;

    /**
     * All eight keys are required. idObiekt arrives as a string and becomes a BigInteger, so
     * non-numeric text throws NumberFormatException. oplataNaliczona is not read and stays null.
     */
    protected static Zaleglosc importFromJson(JSONObject jObj) throws JSONException {
        Zaleglosc zaleglosc = new Zaleglosc();
        zaleglosc.idKategoria = jObj.getInt("idKategoria");
        zaleglosc.idObiekt = new BigInteger(jObj.getString("idObiekt"));
        zaleglosc.obiektNumerUmowy = jObj.getString("obiektNumerUmowy");
        zaleglosc.obiektOpis = jObj.getString("obiektOpis");
        zaleglosc.idFirma = jObj.getInt("idFirma");
        zaleglosc.nazwaFirmy = jObj.getString("nazwaFirmy");
        zaleglosc.kwota = jObj.getDouble("kwota");
        zaleglosc.oczekiwanaDataSplaty = jObj.getString("oczekiwanaDataSplaty");
        return zaleglosc;
    }

    /**
     * The null idObiekt sets this prompt entry apart from parsed records, which always carry one.
     */
    public static Zaleglosc getDummy() {
        Zaleglosc nieTonoWsadzicDoDb = new Zaleglosc();
        nieTonoWsadzicDoDb.idObiekt = null;
        nieTonoWsadzicDoDb.obiektOpis = "-= Wybierz =-";
        return nieTonoWsadzicDoDb;
    }

    @Override
    public String toString() {
        // Lists show the description, so the dummy displays its prompt; a record without a
        // description gives null.
        return obiektOpis;
    }

}
