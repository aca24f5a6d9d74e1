/*
 * Invoice line with a description, net, VAT and gross amounts, and a VAT rate with its label,
 * built from JSON by a static factory.
 */
package braga.cobrador.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PozycjaFaktury extends BaseModel {
    public String opis;
    public Double kwotaNetto;
    public Double kwotaVat;
    public Double kwotaBrutto;
    public Double stawkaVat;
    public String stawkaVatOpis;

    /**
     * Despite its name, it builds and returns a new object. If any of the six keys is missing, or
     * a double key is not numeric, it throws JSONException.
     */
    protected static PozycjaFaktury updateFromJSON(JSONObject obj) throws JSONException {
        PozycjaFaktury pozycja = new PozycjaFaktury();
        pozycja.opis = obj.getString("opis");
        pozycja.kwotaNetto = obj.getDouble("kwotaNetto");
        pozycja.kwotaVat = obj.getDouble("kwotaVat");
        pozycja.kwotaBrutto = obj.getDouble("kwotaBrutto");
        pozycja.stawkaVat = obj.getDouble("stawkaVat");
        pozycja.stawkaVatOpis = obj.getString("stawkaVatOpis");

        return pozycja;
    }
}
