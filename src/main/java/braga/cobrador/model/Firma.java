/*
 * Company record with name, receipt name, contact and address data, loaded from JSON and
 * convertible into an address-book entry. The string constants hold specific company ids, one of
 * which CashTransferRequest uses as its default. getDummy gives a placeholder for selection lists
 * whose toString shows the prompt text.
 */
package braga.cobrador.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Firma extends BaseModel {

    public static String MIP = "19";
    public static String PARMAR_INKASO_SC = "11";
    public static String PARMAR_INKASO_MARTA_PIECHOCKA = "15";

    public Boolean dostepna;
    public String idFirma;
    public String nazwa;
    public String nazwaParagon;
    public String telefon;
    public String email;
    public String kodPocztowy;
    public String miejscowosc;
    public String ulica;
    public String numerDomu;
    public String numerLokalu;
    public String nip;
    public String adres;
    public Boolean czyKapitalowa;
    public String wersja;

    public Firma(){
    }

    public static Firma getDummy(){
        Firma x = new Firma();
        x.idFirma = "";
        x.dostepna = false;
        x.czyKapitalowa = false;
        x.nazwa         = "-= Wybierz =-";
        x.nazwaParagon  = "#### Błąd! ####";
        x.miejscowosc = "";
        return x;
    }

    public void updateFromJSON(JSONObject json) throws JSONException {
        // The assignment sets dostepna and tests it in one step: only when true are the other
        // fields read, each required; when false they keep their previous values, e.g. null on a
        // new object. idFirma is never read from JSON, so callers must set it.
        if ( this.dostepna = json.getBoolean("dostepna") ){
            this.nazwa          = json.getString("nazwa");
            this.wersja         = json.getString("wersja");
            this.nazwaParagon   = json.getString("nazwaParagon");
            this.czyKapitalowa  = json.getBoolean("czyKapitalowa");
            this.kodPocztowy    = json.getString("kodPocztowy");
            this.miejscowosc    = json.getString("miejscowosc");
            this.ulica          = json.getString("ulica");
            this.numerDomu      = json.getString("numerDomu");
            this.numerLokalu    = json.getString("numerLokalu");
            this.nip            = json.getString("nip");
            this.adres          = json.getString("adres");
            this.telefon        = json.getString("telefon");
            this.email          = json.getString("email");
        }
    }

    @Override
    public String toString(){
        return this.nazwa;
    }

    public KsiazkaAdresowaType getKsiazkaAdresowa(){
        // Copies nip, name, contact data and the five address parts into new objects, so later
        // reassignment of this Firma's fields doesn't change the result.
        KsiazkaAdresowaType ka = new KsiazkaAdresowaType();
        ka.nip = this.nip;
        ka.nazwa = this.nazwa;
        ka.adres = new AdresType();
        ka.adres.kodPocztowy = this.kodPocztowy;
        ka.adres.miejscowosc = this.miejscowosc;
        ka.adres.ulica = this.ulica;
        ka.adres.numerDomu = this.numerDomu;
        ka.adres.numerLokalu = this.numerLokalu;

        ka.email = this.email;
        ka.telefon = this.telefon;
        return ka;
    }
}
