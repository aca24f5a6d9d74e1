/*
 * Holds one subscription contract received as JSON, with lookups of its client and company through
 * the DAOs. updateFromJSON fills every field, turning the numeric status into one of three labels,
 * and toString builds the list text from the contract number, company name and required amount.
 * getDummmy supplies a placeholder entry for a selection list.
 */
package braga.cobrador.model;

import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.KlientDAO;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Abonament extends BaseModel {

    public static String OFERTA = "Oferta";
    public static String AKTYWNY = "Aktywny";
    public static String OTHER = "Inny";

    public Long idAbonament;
    public Integer idProdukt;
    public String kodKlienta;
    public String numerUmowy;

    public String dataUruchomienia;

    public Integer idFirma;

    public Long wersja;

    public String status;

    public Double kwotaWymagana;
    public Double pozostaloDoZaplacenia;

    public void updateFromJSON(JSONObject json) throws JSONException{
        // Every key uses a required getter, so a missing key throws JSONException after earlier
        // fields were already overwritten.
        idAbonament            = json.getLong("idAbonament");
        idProdukt              = json.getInt("idProdukt");
        kodKlienta             = json.getString("kodKlienta");
        numerUmowy             = json.getString("numerUmowy");
        dataUruchomienia       = json.getString("dataUruchomienia");
        idFirma                = json.getInt("idFirma");
        wersja                 = json.getLong("wersja");
        status                 = convertStatus( json.getInt("status"));
        kwotaWymagana          = json.getDouble("kwotaWymagana");
        pozostaloDoZaplacenia  = json.getDouble("pozostaloDoZaplacenia");
    }

    public Klient getKlient(){
        return KlientDAO.get(kodKlienta);
    }

    public static Abonament getDummmy(){
        Abonament x = new Abonament();
        x.idAbonament = 0L;
        x.idProdukt = 0;
        x.numerUmowy = "-= Wybierz =-";
        x.pozostaloDoZaplacenia = x.kwotaWymagana = 0.0;
        x.idFirma = null;
        return x;
    }

    /**
     * 100 maps to OFERTA, 200 to AKTYWNY, any other code, e.g. 300, to OTHER.
     */
    private String convertStatus(int status) {
        switch (status){
            case 100:
                return OFERTA;
            case 200:
                return AKTYWNY;
            default:
                return OTHER;
        }
    }

    public Firma getFirma(){
        // Throws NullPointerException when idFirma is null, as in the dummy.
        return FirmaDAO.get(this.idFirma.toString());
    }

    @Override
    public String toString(){
        String out = this.numerUmowy;
        // Any failure keeps the text built so far: for the dummy getFirma throws, so only "-=
        // Wybierz =-" is returned; with a company and kwotaWymagana 12.5 the suffix reads "( wym:
        // 12.50 )", Locale.UK giving a dot separator.
        try {
            out += " " + this.getFirma().nazwa;
            out += " ( wym: "+String.format(Locale.UK,"%.2f", this.kwotaWymagana) +" )";
        } catch (Throwable th){
            // nop
        }
        return out;
    }
}
