/*
 * A service record that belongs to a client and a company and may be tied to a loan, a leasing or
 * a company loan. It is loaded from server JSON by updateFromJSON. Related objects are not held;
 * they are fetched on demand by id through the DAO classes and Faktura.getAllByUsluga. toString
 * uses these lookups to build a one-line label.
 */
package braga.cobrador.model;

import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.LeasingDAO;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Usluga extends BaseModel {
    public Integer idUsluga;
    public Integer idPozyczka;
    public Integer idFirma;
    public Integer idProdukt;

    public Integer idLeasing;
    public Integer idPozyczkaFirmowa;

    public String nazwa;
    public Double kwotaBrutto;
    public Double kwotaBruttoZaplacona;
    public Double kwotaBruttoPozostalo;
    public Boolean elastycznaKwota;
    public Integer idStatusUslugi;
    public String guid;
    public String kodKlienta;
    public String wersja;
    public String dataPlatnosci;
    public Boolean fakturaPrzyWyplacie;


    /**
     * Placeholder with id 0, zero amounts and a prompt label; idFirma stays null, so getFirma on
     * it throws NullPointerException.
     */
    public static Usluga getDummmy() {
        Usluga u = new Usluga();
        u.idUsluga = 0;
        u.nazwa = "-= Wybierz =-";
        u.kwotaBrutto = 0.0;
        u.kwotaBruttoPozostalo = 0.0;
        u.kwotaBruttoZaplacona = 0.0;
        u.elastycznaKwota = false;
        u.idProdukt = 0;
        return u;
    }

    public Klient getKlient(){
        return KlientDAO.get(kodKlienta);
    }

    /**
     * Looks up the company by the id in string form, so idFirma must be set.
     */
    public Firma getFirma(){
        return FirmaDAO.get(idFirma.toString());
    }


    /**
     * Required keys use strict getters and throw JSONException when absent. idPozyczka, idLeasing
     * and idPozyczkaFirmowa are optional and skipped when missing or null. Fields assigned before
     * a failing key keep their new values.
     */
    public void updateFromJSON(JSONObject uo) throws JSONException {
        idUsluga = uo.getInt("idUsluga");
        if (!uo.isNull("idPozyczka")) idPozyczka = uo.getInt("idPozyczka");
        if (uo.has("idLeasing") && !uo.isNull("idLeasing"))
            idLeasing = uo.getInt("idLeasing");
        idFirma = uo.getInt("idFirma");
        idProdukt = uo.getInt("idProdukt");

        nazwa = uo.getString("nazwa");
        kwotaBrutto = uo.getDouble("kwotaBrutto");
        kwotaBruttoZaplacona = uo.getDouble("kwotaBruttoZaplacona");
        kwotaBruttoPozostalo = uo.getDouble("kwotaBruttoPozostalo");
        elastycznaKwota = uo.getBoolean("elastycznaKwota");
        idStatusUslugi = uo.getInt("idStatusUslugi");

        guid = uo.getString("guid");
        kodKlienta = uo.getString("kodKlienta");
        wersja = uo.getString("wersja");
        dataPlatnosci = uo.getString("dataPlatnosci");


        // Reset first, so an object loaded again does not keep an earlier true when the key is
        // missing.
        fakturaPrzyWyplacie = false;
        if(uo.has("czyWystawiecFakturePrzyWyplacie"))
            fakturaPrzyWyplacie = uo.getBoolean("czyWystawiecFakturePrzyWyplacie");

        if (uo.has("idPozyczkaFirmowa") && !uo.isNull("idPozyczkaFirmowa"))
            idPozyczkaFirmowa = uo.getInt("idPozyczkaFirmowa");
    }

    @Override
    public String toString() {
        String sf = this.nazwa;
        // Any Throwable, e.g. a null getFirma result, is swallowed and the text built so far is
        // returned. A full result looks like "Abonament X zapł 10.00 z 25.00" for 10.0 paid of
        // 25.0.
        try {
            sf = sf + " " + getFirma().nazwa;
            if (haveLeasing()) {
                Leasing l = getLeasing();
                sf = sf + " (do leasingu " + l.numerUmowy + ")";
            }
            sf = sf + " zapł ";
            // Locale.UK makes the decimal separator a dot whatever the device locale is.
            sf = sf + String.format(Locale.UK,"%.2f", this.kwotaBruttoZaplacona);
            sf = sf + " z ";
            sf = sf + String.format(Locale.UK, "%.2f", this.kwotaBrutto);
        } catch (Throwable ex) {
        }

        return sf;
    }

    public ArrayList<Faktura> getFaktury() {
        return Faktura.getAllByUsluga(this);
    }

    /**
     * A null id and a non-positive id both mean no leasing.
     */
    public Boolean haveLeasing() {
        if (idLeasing != null) return (idLeasing > 0);
        else return false;
    }


    /**
     * Without a leasing this still calls LeasingDAO.get, passing null.
     */
    public Leasing getLeasing() {
        if (haveLeasing())
            return LeasingDAO.get(idLeasing.toString());
        else
            return LeasingDAO.get(null);
    }
}
