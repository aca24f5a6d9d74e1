/*
 * Describes a loan product and holds the numeric product ids used elsewhere. updateFromJSON fills
 * it from JSON, turning JSON nulls in the optional text fields into "". toString and
 * getNazwaNaParagon build display and receipt names, and getMaksymalnaOplata derives a fee cap
 * from a stored percentage setting.
 */
package braga.cobrador.model;

import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Produkt extends BaseModel {

    public static final Integer UNI12_23             = 3;
    public static final Integer UNI12_18             = 5;
    public static final Integer DP60                 = 2;

    public static final Integer OPEN_ZERO            = 1;
    public static final Integer OPEN104              = 4;

    public static final Integer FOR4                 = -8;
    public static final Integer FOR4_POSREDNICTWO    = 7;

    /**
     * Alias of UNI12_18, so it equals 5.
     */
    public static final Integer KATEGORIA_CASH_TRANSFER = Produkt.UNI12_18;
    public static final Integer WIERZYTELNOSC  = -2;
    public static final Integer TRZYDZIESTKA        = -1;
    public static final Integer CITYPOST            = -3;
    public static final Integer PRZEKAZ_EKSPRES     = -11;
    public static final Integer PSZCZOLKA90         = -4;
    public static final Integer M6                  = -5;
    public static final Integer OPEN52              = -6;
    public static final Integer OPEN52PLUS          = -7;
    public static final Integer UP24                = -9;

    public Integer idProdukt;
    public String  nazwa;
    public String  nazwaMarketingowa;
    public String  nazwaMarketingowaDopelniacz;
    public Integer idKategoria;
    public String  dataWprowadzenia;
    public String  dataWycofania;

    /**
     * A JSONException is reported to telemetry and swallowed, so fields set before the failing key
     * keep their new values and later ones keep their old values.
     */
    public void updateFromJSON(JSONObject object) {
        try {
            this.idProdukt = object.getInt("idProdukt");
            this.nazwa = object.getString("nazwa");
            if (object.isNull("nazwaMarketingowa")) {
                this.nazwaMarketingowa = "";
            } else {
                this.nazwaMarketingowa = object.getString("nazwaMarketingowa");
            }

            if (object.isNull("nazwaMarketingowaDopelniacz")) {
                this.nazwaMarketingowaDopelniacz = "";
            } else {
                this.nazwaMarketingowaDopelniacz = object.getString("nazwaMarketingowaDopelniacz");
            }

            this.idKategoria = object.getInt("idKategoria");

            if (object.isNull("dataWprowadzenia")) {
                this.dataWprowadzenia = "";
            } else {
                this.dataWprowadzenia = object.getString("dataWprowadzenia");
            }

            if (object.isNull("dataWycofania")) {
                this.dataWycofania = "";
            } else {
                this.dataWycofania = object.getString("dataWycofania");
            }

        } catch (JSONException e) {
            Telemetry.telemetryException("Produkt.updateFromJSON", e);
            e.printStackTrace();
        }
    }

    public String toString() {
        // trim drops the trailing space when nazwaMarketingowa is "", so a name "X" gives "X".
        return (this.nazwa + " " + this.nazwaMarketingowa).trim();
    }

    public String getNazwaNaParagon() {
        String st = "";
        // nazwaMarketingowa must be non-null; an empty marketing name falls back to nazwa.
        if (nazwaMarketingowa.equals("")) {
            st = nazwa;
        } else {
            st = nazwaMarketingowa;
        }
        return st;
    }

    /**
     * Multiplies the percentage setting by kwota and divides by 100, for example "5" and 200 give
     * 10.0; the result goes through Utils.formatMoney and is parsed back, so the output of
     * formatMoney must be readable by Double.parseDouble.
     */
    public Double getMaksymalnaOplata(Double kwota) {
        Ustawienie ustawienie = UstawienieDAO.get("MAKSYMALNY_PROCENT_OPLATY_WARTOSCI_PRZEKAZU");
        String wartoscStr = Utils.formatMoney((Double.parseDouble(ustawienie.wartosc) * kwota) / 100);
        return Double.parseDouble(wartoscStr);
    }

}
