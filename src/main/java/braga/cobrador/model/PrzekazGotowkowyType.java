/*
 * Cash transfer as returned by the server, with its three address-book parties. importFromJson
 * builds it from JSON, getDummy makes a titled placeholder, and toString shows the title plus
 * amounts once both amount and fee are known.
 */
package braga.cobrador.model;

import braga.cobrador.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PrzekazGotowkowyType extends BaseModel {
    public Long                 idPrzekaz;
    public Double               kwota;
    public Double               oplata;
    public Integer              idProdukt;
    public KsiazkaAdresowaType  zleceniodawca;
    public KsiazkaAdresowaType  nadawca;
    public KsiazkaAdresowaType  odbiorca;
    public String               dataNadania;
    public String               oczekiwanaDataDoreczenia;
    public String               dataDoreczenia;
    public String               status;
    public String               tytul;
    public String               uid;

    /**
     * Apart from oplata, every key is required and a missing one throws JSONException before the
     * object is returned.
     */
    public static PrzekazGotowkowyType importFromJson(JSONObject jsonObject) throws JSONException {
        PrzekazGotowkowyType przekazGotowkowy = new PrzekazGotowkowyType();

        przekazGotowkowy.idPrzekaz = jsonObject.getLong("idPrzekaz");
        przekazGotowkowy.kwota = jsonObject.getDouble("kwota");

        // isNull is true for both a JSON null and a missing key, so in either case oplata stays
        // null.
        if (!jsonObject.isNull("oplata")) {
            przekazGotowkowy.oplata = jsonObject.getDouble("oplata");
        }

        przekazGotowkowy.idProdukt = jsonObject.getInt("idProdukt");

        JSONObject zleceniodawcaJson = jsonObject.getJSONObject("zleceniodawca");
        przekazGotowkowy.zleceniodawca = KsiazkaAdresowaType.importFromJson(zleceniodawcaJson);

        JSONObject nadawcaJson = jsonObject.getJSONObject("nadawca");
        przekazGotowkowy.nadawca = KsiazkaAdresowaType.importFromJson(nadawcaJson);

        JSONObject odbiorcaJson = jsonObject.getJSONObject("odbiorca");
        przekazGotowkowy.odbiorca = KsiazkaAdresowaType.importFromJson(odbiorcaJson);

        przekazGotowkowy.dataNadania = jsonObject.getString("dataNadania");
        przekazGotowkowy.oczekiwanaDataDoreczenia = jsonObject.getString("oczekiwanaDataDoreczenia");
        przekazGotowkowy.dataDoreczenia = jsonObject.getString("dataDoreczenia");
        przekazGotowkowy.status = jsonObject.getString("status");
        przekazGotowkowy.tytul = jsonObject.getString("tytul");
        przekazGotowkowy.uid = jsonObject.getString("uid");

        return przekazGotowkowy;
    }

    /**
     * Only the id and title are set, so toString on it returns just the prompt.
     */
    public static PrzekazGotowkowyType getDummy() {
        PrzekazGotowkowyType produktPrzekazu = new PrzekazGotowkowyType();
        produktPrzekazu.idPrzekaz = null;
        produktPrzekazu.tytul = "-=Wybierz=-";

        return produktPrzekazu;
    }

    @Override
    public String toString() {
        String label = this.tytul;
        // Both values must be present; a transfer with a null fee shows only its title.
        if (this.kwota != null && this.oplata != null) {
            label += " Kwota: " + Utils.formatMoney(this.kwota) + " Opłata:" + Utils.formatMoney(this.oplata);
        }

        return label;
    }

}
