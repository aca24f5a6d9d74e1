/*
 * One component of a leasing installment, holding gross, net and VAT amounts plus a description.
 * It is built from JSON by updateFromJSON and formatted for display through Utils.formatMoney.
 */
package braga.cobrador.model;

import braga.cobrador.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkladowaRatyLeasingu {
    public Integer idSkladowejRatyLeasingu;

    public Double kwotaWymagana;
    public Double kwotaWymaganaNetto;
    public Double kwotaWymaganaVat;
    public String opis;
    public Integer idProdukt;



    /**
     * A JSONException stops reading at the failing field and is only printed; the partly filled
     * object is still returned, so later fields such as opis may stay null.
     */
    protected static SkladowaRatyLeasingu updateFromJSON(JSONObject o){
        SkladowaRatyLeasingu s = new SkladowaRatyLeasingu();
        try {

            // The id is set only when the key exists and its string form is not the text "null";
            // otherwise it stays null.
            if(o.has("idSkladowejRatyLeasingu") && !o.getString("idSkladowejRatyLeasingu").equals("null"))
                s.idSkladowejRatyLeasingu = o.getInt("idSkladowejRatyLeasingu");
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
     * Amount first, then the description, joined by one space.
     */
    public String getOpisFormated(){
        return getKwotaDoZaplatyFormated() + " " + opis;
    }
}
