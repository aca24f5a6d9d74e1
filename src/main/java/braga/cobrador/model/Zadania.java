/*
 * Task record received from the server. It holds the ids of the client, loan, service, debt,
 * leasing and receipt concerned, plus message, data, type, version and guid, all as text.
 */
package braga.cobrador.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Zadania extends BaseModel {

    public String idZadanie;
    public String kodKlienta;
    public String idPozyczka;
    public String idUsluga;
    public String idWierzytelnosc;
    public String idLeasing;
    public String idParagon;
    public String wersja;
    public String wiadomosc;
    public String dane;
    public String typ;
    public String guid;

    /**
     * The null idZadanie marks this as no real task; every other field is also null.
     */
    public static Zadania getDummmy() {
        Zadania zadanie = new Zadania();
        zadanie.idZadanie = null;
        return zadanie;
    }

    /**
     * Every key is required. A missing one throws JSONException after the earlier fields were
     * already overwritten.
     */
    public void updateFromJSON(JSONObject obj) throws JSONException {
        this.idZadanie = obj.getString("idZadanie");
        this.kodKlienta = obj.getString("kodKlienta");
        this.idPozyczka = obj.getString("idPozyczka");
        this.idUsluga = obj.getString("idUsluga");
        this.idWierzytelnosc = obj.getString("idWierzytelnosc");
        this.idLeasing = obj.getString("idLeasing");
        this.idParagon = obj.getString("idParagon");
        this.wersja = obj.getString("wersja");
        this.wiadomosc = obj.getString("wiadomosc");
        this.dane = obj.getString("dane");
        this.typ = obj.getString("typ");
        this.guid = obj.getString("guid");
    }

}
