/*
 * One component of a company-loan installment, with gross, net and VAT amounts and a description.
 * It is parsed by updateFromJSON and shown through Utils.formatMoney.
 */
package braga.cobrador.model;

import braga.cobrador.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkladowaRatyPozyczkiFirmowej {
    public Integer idSkladowaRatyPozyczkiFirmowej;

    public Double kwotaWymagana;
    public Double kwotaWymaganaNetto;
    public Double kwotaWymaganaVat;
    public String opis;
    public Integer idProdukt;



    /**
     * Parse errors are printed and swallowed, so the caller always gets an object, possibly with
     * the amounts or opis still null.
     */
    protected static SkladowaRatyPozyczkiFirmowej updateFromJSON(JSONObject o){
        SkladowaRatyPozyczkiFirmowej s = new SkladowaRatyPozyczkiFirmowej();
        try {

            // A key holding the text "null" leaves the id unset instead of being read as an
            // integer.
            if(o.has("idSkladowaRatyPozyczkiFirmowej") && !o.getString("idSkladowaRatyPozyczkiFirmowej").equals("null"))
                s.idSkladowaRatyPozyczkiFirmowej = o.getInt("idSkladowaRatyPozyczkiFirmowej");
            if(o.has("idProdukt"))
                s.idProdukt = o.getInt("idProdukt");
            s.kwotaWymagana = o.getDouble("kwotaWymagana");
            s.kwotaWymaganaNetto = o.getDouble("kwotaWymaganaNetto");
            s.kwotaWymaganaVat = o.getDouble("kwotaWymaganaVat");
            s.opis = o.getString("opis");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return s;
    }

    public String getKwotaDoZaplatyFormated(){
        return Utils.formatMoney(kwotaWymagana);
    }

    /**
     * Produces the formatted amount, one space, then opis.
     */
    public String getOpisFormated(){
        return getKwotaDoZaplatyFormated() + " " + opis;
    }
}
