/*
 * Money-transfer product built from JSON by importFromJson, including its nested configuration, or
 * made as an empty placeholder by getDummy; toString adds the completion time when the
 * configuration has one.
 */
package braga.cobrador.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ProduktPrzekazuType extends BaseModel{

    public Integer idProdukt;
    public String nazwaMarketingowa;
    public String platnik;
    public String opis;
    public String szybkoscPrzekazuOpis;
    public KonfiguracjaProduktuType konfiguracja;

    /**
     * All five text and id keys and the konfiguracja object are required; any missing one throws
     * JSONException.
     */
    public static ProduktPrzekazuType importFromJson(JSONObject jsonObject) throws JSONException {
        ProduktPrzekazuType produkt = new ProduktPrzekazuType();

        produkt.idProdukt = jsonObject.getInt("idProdukt");
        produkt.nazwaMarketingowa = jsonObject.getString("nazwaMarketingowa");
        produkt.opis = jsonObject.getString("opis");
        produkt.szybkoscPrzekazuOpis = jsonObject.getString("szybkoscPrzekazuOpis");
        produkt.platnik = jsonObject.getString("platnik");

        JSONObject konfiguracjaJson = jsonObject.getJSONObject("konfiguracja");

        produkt.konfiguracja = KonfiguracjaProduktuType.importFromJson(konfiguracjaJson);

        return produkt;
    }

    /**
     * The null id marks the placeholder; the empty configuration lets toString run without a
     * completion time.
     */
    public static ProduktPrzekazuType getDummy() {
        ProduktPrzekazuType produkt = new ProduktPrzekazuType();
        produkt.idProdukt = null;
        produkt.nazwaMarketingowa = "-= Wybierz =-";

        produkt.konfiguracja = new KonfiguracjaProduktuType();
        return produkt;
    }

    @Override
    public String toString() {

        // konfiguracja must be non-null; a time such as 30 gives "name ( 30 min)".
        if (this.konfiguracja.czasRealizacji != null) {
            return this.nazwaMarketingowa + " ( " + this.konfiguracja.czasRealizacji + " min)";
        } else {
            return this.nazwaMarketingowa;
        }
    }
}
