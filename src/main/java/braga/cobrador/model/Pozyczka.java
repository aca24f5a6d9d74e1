/*
 * Holds one loan agreement whose amounts are kept as decimal strings and parsed to doubles only
 * when sums or labels are needed. updateFromJSON fills the fields, and optional keys fall back to
 * related fields. The raw meta string is re-parsed into a fresh PozyczkaMeta on every getMeta
 * call, and getMaxWplataNaDzis, getKwotaZamkniecia and toString all rely on that. Company and
 * client come from the DAO classes by the stored codes.
 */
package braga.cobrador.model;

import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.KlientDAO;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pozyczka extends BaseModel {
    public static String AKTYWNA = "Aktywna";
    public static String OFERTA = "Oferta";

    public static String OTHER = "Inny";
    public String idPozyczka;
    public String wersja;
    public String kapitalPozostalo;
    public String kapitalPozyczkiOdnawianej;
    public String kodKlienta;
    public String dataUdzielenia;
    public String kapital;
    public String koszty;
    public String kosztyPozostalo;
    public String kosztyOdnowienia;
    public String numerUmowy;
    public String idFirma;
    public Integer idProdukt;
    public String status;
    public String zaplacono;
    public String maksymalneKosztyOdnowienia;
    public String kwotaNastepnejRaty;
    public Boolean moznaOdnawiac = true;
    public String meta;
    public String harmParagon = "";

    /**
     * Placeholder entry. toString on it stops early, because kosztyPozostalo is null and the
     * fallback koszty fails Double.parseDouble. The label therefore shows the contract text and at
     * most the company name.
     */
    public static Pozyczka getDummmy() {
        Pozyczka pozyczka = new Pozyczka();
        pozyczka.idProdukt = 0;
        pozyczka.idPozyczka = "";
        pozyczka.numerUmowy = "-= Wybierz =-";
        pozyczka.kapital = "";
        pozyczka.koszty = "";
        pozyczka.zaplacono = "";
        pozyczka.idFirma = "";
        pozyczka.meta = "";

        return pozyczka;
    }

    public Firma getFirma() {
        return FirmaDAO.get(this.idFirma);
    }

    /**
     * Keys read with get methods are required and throw JSONException when missing. The
     * has-guarded keys are optional. When one is absent, its field keeps whatever value it already
     * had, unless a fallback is given below.
     */
    public void updateFromJSON(JSONObject obj) throws JSONException {
        idPozyczka = obj.getString("idPozyczka");
        kodKlienta = obj.getString("kodKlienta");
        numerUmowy = obj.getString("numerUmowy");
        dataUdzielenia = obj.getString("dataUdzielenia");
        kapital = obj.getString("kapital");
        // Default for kapitalPozostalo, replaced further down if the key is present.
        kapitalPozostalo = kapital;
        koszty = obj.getString("koszty");
        idFirma = obj.getString("idFirma");
        wersja = obj.getString("wersja");
        idProdukt = obj.getInt("idProdukt");
        status = convertStatus(obj.getInt("status"));
        guid = obj.getString("guid");

        // Computed from kapital and koszty before the optional override. It becomes an empty
        // string if either value does not parse.
        kwotaNastepnejRaty = getKapitalPlusKosztyFormated();

        if(obj.has("zaplacono"))
            zaplacono = obj.getString("zaplacono");

        if(obj.has("kosztyOdnowienia"))
            kosztyOdnowienia = obj.getString("kosztyOdnowienia");

        if(obj.has("kwotaNastepnejRaty"))
            kwotaNastepnejRaty = obj.getString("kwotaNastepnejRaty");

        if(obj.has("kapitalPozostalo"))
            kapitalPozostalo = obj.getString("kapitalPozostalo");

        if(obj.has("meta"))
            meta = obj.getString("meta");

        if(obj.has("moznaOdnawiac"))
            moznaOdnawiac = obj.getBoolean("moznaOdnawiac");

        // Falls back to kosztyOdnowienia, so this step must stay after that key is read. When
        // neither key is present, it copies the current kosztyOdnowienia, which may be null.
        if(obj.has("maksymalneKosztyOdnowienia"))
            maksymalneKosztyOdnowienia = obj.getString("maksymalneKosztyOdnowienia");
        else
            maksymalneKosztyOdnowienia = kosztyOdnowienia;

        if(obj.has("kosztyPozostalo"))
            kosztyPozostalo = obj.getString("kosztyPozostalo");
        else
            kosztyPozostalo = koszty;

        // Falls back to kapitalPozostalo after that field's own optional override. For example,
        // kapital "500" with kapitalPozostalo "300" gives "300" here.
        if(obj.has("kapitalPozyczkiOdnawianej"))
            kapitalPozyczkiOdnawianej = obj.getString("kapitalPozyczkiOdnawianej");
        else
            kapitalPozyczkiOdnawianej = kapitalPozostalo;

        if(obj.has("harmParagon"))
            harmParagon = obj.getString("harmParagon");
    }

    private String convertStatus(int statusId) {
        switch (statusId) {
            case 200:
                return AKTYWNA;
            case 100:
                return OFERTA;
        }

        return OTHER;
    }

    /**
     * Label made of the contract number, company name and remaining capital, with remaining costs
     * added only when above zero, e.g. "U1 F ( 300.00 + 20.00 )" followed by the meta description.
     * Any failure stops the appending and returns what was built so far.
     */
    public String toString() {
        String pozyczka = numerUmowy;
        try {
            Firma firma = getFirma();
            pozyczka += " " + firma.nazwa;
            String kosztyPl = kosztyPozostalo;
            if(kosztyPl == null)
                kosztyPl = koszty;
            if(Double.parseDouble(kosztyPl)>0) {
                pozyczka += " ( " + String.format(Locale.UK, "%.2f", Double.parseDouble(kapitalPozostalo)) + " + " + String.format(Locale.UK, "%.2f", Double.parseDouble(kosztyPl)) + " )";
            } else {
                pozyczka += " ( " + String.format(Locale.UK, "%.2f", Double.parseDouble(kapitalPozostalo)) + " )";
            }
            pozyczka+=" "+getMeta().opis;
        } catch (Throwable e) {

        }

        return pozyczka;
    }

    /**
     * Returns an empty string when either amount is missing or not numeric.
     */
    public String getKapitalPlusKosztyFormated() {
        try {
            return String.format(Locale.UK, "%.2f", getKapitalPlusKoszty());
        }catch (Throwable t) {
            return "";
        }
    }

    /**
     * Rounds the sum to cents. For example, kapital "100" and koszty "23.456" give 12345.6 after
     * multiplying by 100, which rounds to 12346 and is returned as 123.46. Throws when either
     * string is null or not numeric.
     */
    public Double getKapitalPlusKoszty() {
        double wynik = Double.parseDouble(kapital) + Double.parseDouble(koszty);
        wynik = Math.round(wynik*100);

        return wynik/100;
    }

    public Klient getKlient() {
        return KlientDAO.get(this.kodKlienta);
    }

    /**
     * Returns 0 when either string fails to parse.
     */
    public double getKapitalRazyKoszty() {
        try {
            return Double.parseDouble(kapital) * Double.parseDouble(koszty);
        }catch (Throwable t) {
            return 0d;
        }
    }

    /**
     * Adds the meta's kwotaSplatyNaDzis to the remaining capital. If that throws, it returns
     * getKapitalPlusKoszty instead, which may itself throw.
     */
    public Double getMaxWplataNaDzis() {
        try {
            return getMeta().kwotaSplatyNaDzis + Double.parseDouble(kapitalPozostalo);
        }catch (Throwable t) {
            return getKapitalPlusKoszty();
        }

    }

    /**
     * Builds a new object on each call, so edits to the result are not kept. Keys read before a
     * failure stay set. An unparseable meta leaves the remaining fields at PozyczkaMeta's defaults
     * and skips the empty opis default.
     */
    public PozyczkaMeta getMeta() {
        PozyczkaMeta meta = new PozyczkaMeta();
        try {
            JSONObject obj = new JSONObject(this.meta);
            if(obj.has("mozliwaZmianaHarmonogramu"))
                meta.mozliwaZmianaHarmonogramu = obj.getBoolean("mozliwaZmianaHarmonogramu");
            if(obj.has("rataStandard"))
                meta.rataStandard = obj.getString("rataStandard");
            if(obj.has("rataLight"))
                meta.rataLight = obj.getString("rataLight");
            if(obj.has("kwotaSplatyNaDzis"))
                meta.kwotaSplatyNaDzis = obj.getDouble("kwotaSplatyNaDzis");
            // An empty array yields a zero-length array, while an absent key leaves the field as
            // constructed.
            if(obj.has("idFirmaMozliwaDoOdnowienia")) {
                JSONArray ja = obj.getJSONArray("idFirmaMozliwaDoOdnowienia");
                if(ja.length()>0) {
                    meta.idFirmaDopuszczalnaDoOdnowienia = new Integer[ja.length()];
                    for(int i=0; i<ja.length(); i++) {
                        meta.idFirmaDopuszczalnaDoOdnowienia[i] = ja.getInt(i);
                    }
                } else {
                    meta.idFirmaDopuszczalnaDoOdnowienia = new Integer[0];
                }
            }
            meta.opis = "";
            if(obj.has("opis"))
                meta.opis = obj.getString("opis");
            if(obj.has("kwotaZamkniecia"))
                meta.kwotaZamkniecia = obj.getDouble("kwotaZamkniecia");

        }catch (Throwable t) {

        }

        return meta;
    }

    /**
     * Prefers kwotaZamkniecia from the meta, which parses meta twice. Otherwise it parses
     * kwotaNastepnejRaty, which throws if that string is null or not numeric.
     */
    public Double getKwotaZamkniecia() {
        if(this.getMeta().kwotaZamkniecia!= null)
            return this.getMeta().kwotaZamkniecia;
        else
            return Double.parseDouble(this.kwotaNastepnejRaty);
    }
}
