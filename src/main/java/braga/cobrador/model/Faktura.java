/*
 * Represents an invoice received as JSON, with DAO lookups for its client and company and text
 * used in selection lists. updateFromJSON copies the scalar fields and keeps the line items as raw
 * JSON text; getPozycje parses that text into PozycjaFaktury objects on first use and caches the
 * list. toString shows number, company and amount due, and returns an error text instead of
 * throwing when a lookup or parse fails. getDummmy gives a placeholder with a null idFaktura,
 * which toString treats as having no company.
 */
package braga.cobrador.model;

import braga.cobrador.dao.FakturaDAO;
import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.exceptions.BrakDanychException;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Faktura extends BaseModel {

    public static String AKTYWNA = "Aktywna";
    public static String SPLACONA = "Spłacona";
    public static String OTHER = "Inny";

    public String idFaktura;
    private String numerUmowy;
    public String numerFaktury;
    public String kwotaFaktury;
    public String kwotaZaplacona;
    public String kwotaDoZaplacenia;
    public String idFirma;
    public String kodKlienta;
    public String dataFaktury;
    public String status;
    public String dataWystawienia;
    public Integer idUsluga;
    /**
     * Stays "n.d." unless setDataSprzedazy is called; updateFromJSON never sets it, nor
     * numerUmowy.
     */
    private String dataSprzedazy = "n.d.";
    public String numerKolejny;
    public String wersja;
    public String dataPlatnosci;

    /**
     * Raw JSON array text of the line items, parsed lazily by getPozycje.
     */
    public String pozycjeJson;
    /**
     * Null until getPozycje runs; addPozycja depends on it having been created.
     */
    private ArrayList<PozycjaFaktury> pozycje;


    public Faktura(){
    }

    public static Faktura getDummmy(){
        Faktura x = new Faktura();
        x.idFaktura = null;
        x.numerFaktury = "-= Wybierz =-";
        x.kwotaFaktury = "0";
        x.kwotaDoZaplacenia = "0";
        x.idFirma = "";
        x.kodKlienta = "";
        x.status = OTHER;
        return x;
    }

    protected static ArrayList<Faktura> getAllByUsluga(Usluga u){
        // Delegates entirely to FakturaDAO.getAllActiveByUsluga.
        return FakturaDAO.getAllActiveByUsluga(u);
    }

    public void updateFromJSON(JSONObject json) throws JSONException {
        this.idFaktura          =   json.getString("idFaktura");
        // numerFaktury, dataWystawienia and idUsluga are only replaced when present and non-null,
        // so earlier values survive a JSON null; all other keys are required and throw
        // JSONException if missing.
        if ( ! json.isNull("numerFaktury") ){
            this.numerFaktury   =   json.getString("numerFaktury");
        }
        this.kwotaFaktury       =   json.getString("kwotaFaktury");
        this.kwotaZaplacona     =   json.getString("kwotaZaplacona");
        this.kwotaDoZaplacenia  =   json.getString("kwotaDoZaplacenia");
        this.idFirma            =   json.getString("idFirma");
        this.kodKlienta         =   json.getString("kodKlienta");
        this.dataFaktury        =   json.getString("dataFaktury");
        // Status comes from idStatus: 100 gives AKTYWNA, 500 SPLACONA, anything else OTHER.
        this.status             =   convertStatus( json.getInt("idStatus"));
        this.wersja             =   json.getString("wersja");

        if ( ! json.isNull("dataWystawienia") ){
            this.dataWystawienia    =   json.getString("dataWystawienia");
        }
        if ( ! json.isNull("idUsluga") ){
            this.idUsluga           =   json.getInt("idUsluga");
        }
        this.dataPlatnosci          =   json.getString("dataPlatnosci");

        // getPozycje parses this text only while its cached list is still null.
        this.pozycjeJson = json.getString("pozycja");
        this.numerKolejny = "";
    }

    private String convertStatus(int status) {
        switch (status){
            case 100:
                return AKTYWNA;
            case 500:
                return SPLACONA;
            default:
                return OTHER;
        }
    }

    public Klient getKlient(){
        return KlientDAO.get(this.kodKlienta);
    }

    public Firma getFirma(){
        return FirmaDAO.get(this.idFirma);
    }

    @Override
    public String toString(){
        try {
            String out = this.numerFaktury;

            // The dummy has a null idFaktura, so only its number is shown; otherwise e.g.
            // kwotaDoZaplacenia "123.4" becomes "( 123.40 )" after the company name.
            if ( idFaktura != null ) {
                out += " " + this.getFirma().nazwa;
                Double kwota = Double.parseDouble(this.kwotaDoZaplacenia);
                out += " ( " + String.format(Locale.UK,"%.2f", kwota ) + " )";
            }
            return out;

        } catch ( BrakDanychException brakDanych ){
            // Clearing idFaktura makes later toString calls skip the company lookup and return
            // just the number.
            this.idFaktura = null;
            return "BŁĄD: " + this.numerFaktury + " " + brakDanych.getMessage() + " (" + this.kwotaDoZaplacenia +")";

        } catch ( Throwable th ){
            // Any other failure, such as a non-numeric amount, yields only the error message.
            return "BŁĄD: " + th.getMessage();
        }
    }

    public String getNumerUmowy() {
        return numerUmowy;
    }

    public void setNumerUmowy(String numerUmowy) {
        this.numerUmowy = numerUmowy;
    }

    protected void addPozycja(PozycjaFaktury pozycjaFaktury) {
        // Requires pozycje to exist, which getPozycje ensures before its loop.
        this.pozycje.add(pozycjaFaktury);
    }

    public ArrayList<PozycjaFaktury> getPozycje() {

        if (pozycje == null) {
            pozycje = new ArrayList<PozycjaFaktury>();

            // A parse error is printed and the items added so far stay cached; later calls do not
            // retry.
            try {
                JSONArray jsonArray = new JSONArray(this.pozycjeJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.addPozycja(PozycjaFaktury.updateFromJSON(jsonArray
                            .getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return pozycje;
    }

    public String getDataSprzedazy() {
        return dataSprzedazy;
    }

    public void setDataSprzedazy(String dataSprzedazy) {
        this.dataSprzedazy = dataSprzedazy;
    }

}
