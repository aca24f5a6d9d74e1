/*
 * Holds one pledge-type agreement filled from a JSON object, and looks up its client, company and
 * product through the DAO classes by the stored ids. updateFromJSON turns a numeric status code
 * into one of four label constants and keeps the raw meta string. getMeta parses that string only
 * on first use and then caches the result. toString builds a list label and falls back to the
 * contract number alone when the company lookup or the formatting fails.
 */
package braga.cobrador.model;

import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.ProduktDAO;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Lombardowa extends BaseModel {

    public static String AKTYWNA = "Aktywna";
    public static String OFERTA = "Oferta";
    public static String WYPLACONA = "Wyplacona";
    public static String OTHER = "Inny";

    public Long wersja;
    public Long idLombardowa;
    public String kodKlienta;
    public Integer idProdukt;
    public String numerUmowy = "";
    public String dataUdzielenia;
    public Integer idFirma;
    public String status;
    public Double kwota;
    public Double kwotaWymagana;
    public Double pozostaloDoZaplacenia;

    public String metaJson = "";

    protected LombardowaMeta meta = null;

    /**
     * Missing keys get org.json's opt defaults: 0, an empty string, or NaN for doubles. Status is
     * read with getInt, so an absent or non-numeric status throws JSONException. The cached meta
     * is not cleared here, so a meta that was already built keeps reflecting the old metaJson.
     */
    public void updateFromJSON(JSONObject obj) throws JSONException {
        idLombardowa = obj.optLong("idLombardowa");
        idProdukt = obj.optInt("idProdukt");
        kodKlienta = obj.optString("kodKlienta");
        numerUmowy = obj.optString("numerUmowy");
        dataUdzielenia = obj.optString("dataUdzielenia");
        idFirma = obj.optInt("idFirma");
        wersja = obj.optLong("wersja");
        // For example, 160 becomes WYPLACONA, and any code other than 200, 100 or 160 becomes
        // OTHER.
        status = convertStatus(obj.getInt("status"));
        kwota = obj.optDouble("kwota");
        kwotaWymagana = obj.optDouble("kwotaWymagana");
        pozostaloDoZaplacenia = obj.optDouble("pozostaloDoZaplacenia");
        metaJson = obj.optString("meta");
    }

    public Klient getKlient() {
        return KlientDAO.get(this.kodKlienta);
    }

    /**
     * Placeholder entry with zero ids and a null idFirma. toString on it yields only the label,
     * because getFirma then throws on idFirma.toString() and the error is swallowed.
     */
    public static Lombardowa getDummmy() {
        Lombardowa lombardowa = new Lombardowa();
        lombardowa.idLombardowa = 0L;
        lombardowa.idProdukt = 0;
        lombardowa.numerUmowy = "-= Wybierz =-";
        lombardowa.pozostaloDoZaplacenia = lombardowa.kwotaWymagana = 0d;
        lombardowa.idFirma = null;

        return lombardowa;
    }

    private String convertStatus(int statusId) {
        switch (statusId) {
            case 200:
                return AKTYWNA;
            case 100:
                return OFERTA;
            case 160:
                return WYPLACONA;
        }

        return OTHER;
    }

    public Firma getFirma() {
        return FirmaDAO.get(this.idFirma.toString());
    }

    /**
     * For example, numerUmowy "L1", company name "F" and 12.5 remaining give "L1 F ( wym: 12.50
     * )". Locale.UK keeps the dot as the decimal separator.
     */
    public String toString() {
        String lombardowa = numerUmowy;
        try {
            Firma firma = getFirma();
            lombardowa += " " + firma.nazwa;
            lombardowa += " ( wym: " + String.format(Locale.UK, "%.2f", pozostaloDoZaplacenia) + " )";
        } catch (Throwable e) {

        }

        return lombardowa;
    }

    public LombardowaMeta getMeta() {
        if(meta == null)
            meta = new LombardowaMeta(metaJson);

        return meta;
    }

    public Produkt getProdukt() {
        return ProduktDAO.get(idProdukt);
    }

}
