/*
 * Debt record filled from server JSON; its loan, company and client are fetched through DAOs by
 * the stored ids on every call. updateFromJSON requires the core keys and fills missing optional
 * ones down a chain. Next instalment falls back to kwota, renewal cost to next instalment, maximum
 * renewal cost to renewal cost, and renewed-loan capital to remaining capital. The meta field
 * keeps raw JSON text, which getMeta parses afresh each time into a WierzytelnoscMeta.
 */
package braga.cobrador.model;

import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.PozyczkaDAO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wierzytelnosc extends BaseModel {

    public static String AKTYWNA = "Aktywna";
    public static String OTHER = "Inny";

    public String idWierzytelnosc;
    public String idPozyczka;
    public String kodKlienta;
    public String kwota;
    public String status;
    public String dataPowstania;
    public String numerUmowy;
    public String idFirma;
    public String wersja;
    public String meta;
    public String kwotaNastepnejRaty;
    public String kapitalPozostalo;
    public String maksymalneKosztyOdnowienia;
    public String kosztyOdnowienia;
    public String kapitalPozyczkiOdnawianej;
    public Boolean moznaOdnawiac = false;
    public JSONObject pozyczka;
    public String guid;

    /**
     * Placeholder for a picker: the prompt sits in numerUmowy and the ids are empty. As a result
     * toString shows only the prompt, while getPozyczka and getFirma throw.
     */
    public static Wierzytelnosc getDummmy() {
        Wierzytelnosc wierzytelnosc = new Wierzytelnosc();
        wierzytelnosc.idWierzytelnosc = "";
        wierzytelnosc.numerUmowy = "-= Wybierz wierzytelność =-";
        wierzytelnosc.kwota = "";
        wierzytelnosc.idPozyczka = "";
        wierzytelnosc.idFirma = "";
        return wierzytelnosc;
    }

    /**
     * A missing required key makes getString, getInt or getBoolean throw JSONException, after the
     * fields set before it were already overwritten. When absent, moznaOdnawiac, kapitalPozostalo,
     * meta and pozyczka keep their previous values. Fallbacks run in order: with only kwota "50"
     * among the optional amounts, kwotaNastepnejRaty, kosztyOdnowienia and
     * maksymalneKosztyOdnowienia all become "50".
     */
    public void updateFromJSON(JSONObject obj) throws JSONException {
        this.kodKlienta = obj.getString("kodKlienta");
        this.kwota = obj.getString("kwota");
        this.status = convertStatus(obj.getInt("status"));
        this.dataPowstania = obj.getString("dataPowstania");
        this.numerUmowy = obj.getString("numerUmowy");
        this.idFirma = obj.getString("idFirma");
        this.wersja = obj.getString("wersja");
        this.guid = obj.getString("guid");

        if (obj.has("idPozyczka")) {
            this.idPozyczka = obj.getString("idPozyczka");
        } else this.idPozyczka = "";

        if (obj.has("kwotaNastepnejRaty")) {
            this.kwotaNastepnejRaty = obj.getString("kwotaNastepnejRaty");
        } else {
            this.kwotaNastepnejRaty = kwota;
        }

        if (obj.has("moznaOdnawiac")) {
            this.moznaOdnawiac = obj.getBoolean("moznaOdnawiac");
        }

        if (obj.has("kapitalPozostalo")) {
            kapitalPozostalo = obj.getString("kapitalPozostalo");
        }

        if (obj.has("kosztyOdnowienia")) {
            kosztyOdnowienia = obj.getString("kosztyOdnowienia");
        } else {
            kosztyOdnowienia = kwotaNastepnejRaty;
        }

        if (obj.has("meta")) {
            meta = obj.getString("meta");

        }

        if (obj.has("maksymalneKosztyOdnowienia")) {
            maksymalneKosztyOdnowienia = obj.getString("maksymalneKosztyOdnowienia");
        } else {
            maksymalneKosztyOdnowienia = kosztyOdnowienia;
        }

        if (obj.has("kapitalPozyczkiOdnawianej")) {
            kapitalPozyczkiOdnawianej = obj.getString("kapitalPozyczkiOdnawianej");
        } else {
            // Copies null when kapitalPozostalo was never set.
            kapitalPozyczkiOdnawianej = kapitalPozostalo;
        }

        if (obj.has("pozyczka")) pozyczka = obj.getJSONObject("pozyczka");


    }

    /**
     * An empty id throws RuntimeException; the text "null" is turned into a real null before the
     * DAO lookup.
     */
    public Pozyczka getPozyczka()
    {
       if(this.idPozyczka.equals(""))
       {
          throw new RuntimeException();
       }
       else
       {
           if(this.idPozyczka.equals("null"))
           {
               return PozyczkaDAO.get(null);
           }
           else
           {
               return PozyczkaDAO.get(this.idPozyczka);
           }
       }
    }

    public Firma getFirma()
    {
        if(this.idFirma.equals(""))
        {
            throw new RuntimeException();
        }
        else
        {
            return FirmaDAO.get(this.idFirma);
        }
    }

    public Klient getKlient()
    {
        if(this.kodKlienta.equals(""))
        {
            throw new RuntimeException();
        }
        else
        {
            return KlientDAO.get(this.kodKlienta);
        }
    }



    /**
     * Example: 100 becomes "Aktywna"; any other code, such as 0, becomes "Inny".
     */
    protected String convertStatus(int status) {
        String str;

        switch (status) {
            case 100: {
                str = AKTYWNA;
                break;
            }
            default: {
                str = OTHER;
            }
        }

        return str;
    }

    @Override
    public String toString() {

        // Example: number "A1", company "X" and kwota "12.5" give "A1 X ( 12.50)", with the
        // decimal separator following the default locale. Any failure, such as an empty idFirma or
        // a non-numeric kwota, stops appending and returns what was built so far.
        String str = this.numerUmowy;
        try {
            str += " " + getFirma().nazwa;
            str += " ( " + String.format("%.2f", Double.parseDouble(this.kwota)) + ")";
        } catch (Throwable t) {}
        return str;
    }

    /**
     * Never fails. Null or malformed meta text and wrongly typed values are swallowed, and the
     * fields set before the error are kept alongside the class defaults.
     */
    public WierzytelnoscMeta getMeta()
    {
        WierzytelnoscMeta wierzytelnoscMeta = new WierzytelnoscMeta();
        try {
        JSONObject obj = new JSONObject(meta);

            if (obj.has("mozliwaZmianaHarmonogramu")) {
                wierzytelnoscMeta.mozliwaZmianaHarmonogramu = obj.getBoolean("mozliwaZmianaHarmonogramu");
            }

            if (obj.has("kwotaKapitaluBazowego")) {
                wierzytelnoscMeta.kwotaKapitaluBazowego = obj.getDouble("kwotaKapitaluBazowego");
            }

            if (obj.has("kwotaKapitaluWymaganego")) {
            wierzytelnoscMeta.kwotaKapitaluWymaganego = obj.getDouble("kwotaKapitaluWymaganego");
        }

            if (obj.has("kwotaKapitaluWymaganegoPozyczki")) {
            wierzytelnoscMeta.kwotaKapitaluWymaganegoPozyczki = obj.getDouble("kwotaKapitaluWymaganegoPozyczki");
        }

            if (obj.has("zaplacono")) {
            wierzytelnoscMeta.zaplacono = obj.getDouble("zaplacono");
        }

            if (obj.has("p90KapitalNowejPozyczki")) {
            wierzytelnoscMeta.p90KapitalNowejPozyczki = obj.getDouble("p90KapitalNowejPozyczki");
        }

            if (obj.has("idFirmaMozliwaDoOdnowienia")) {
            JSONArray arr = obj.getJSONArray("idFirmaMozliwaDoOdnowienia");

            // An empty array yields a zero-length array; without the key the field stays null.
            if (arr.length() > 0) {
                wierzytelnoscMeta.idFirmaDopuszczalnaDoOdnowienia = new Integer[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    wierzytelnoscMeta.idFirmaDopuszczalnaDoOdnowienia[i] = arr.getInt(i);
                }
            } else {
                wierzytelnoscMeta.idFirmaDopuszczalnaDoOdnowienia = new Integer[0];
            }
        }

            if (obj.has("kwotaZamkniecia")) {
                wierzytelnoscMeta.kwotaZamkniecia = obj.getDouble("kwotaZamkniecia");
            }

        }
        catch(Throwable t) {}
        return wierzytelnoscMeta;
    }

    /**
     * getMeta runs up to twice here, and each call parses the meta text again.
     */
    public Double getKwotaZamkniecia()
    {
        if(getMeta().kwotaZamkniecia != null)
        {
            return getMeta().kwotaZamkniecia;
        }
        else
        {
            return Double.parseDouble(this.kwotaNastepnejRaty);
        }

    }
}
