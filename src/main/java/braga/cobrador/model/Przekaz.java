/*
 * Cash transfer record with a helper that hands out transfer numbers from a stored counter.
 */
package braga.cobrador.model;

import braga.cobrador.dao.UstawienieDAO;

public class Przekaz extends BaseModel{

    public Integer idPrzekaz;
    public Double  kwota;
    public Double  oplata;
    public String  jsonCashTransferRequest;
    public String  data;

    /**
     * Reads the counter, stores counter plus one, and returns the old value with the current user
     * id: a stored 41 becomes 42 and returns "41/" plus the id.
     */
    public static String getNextPrzekazNumer() {
        Ustawienie ustawienie = UstawienieDAO.get("PRZEKAZ_SEQUENCE_NUMBER");
        Long sequenceValue = Long.parseLong(ustawienie.wartosc);
        UstawienieDAO.setValue("PRZEKAZ_SEQUENCE_NUMBER", Long.toString(sequenceValue + 1));
        return sequenceValue + "/" + Uzytkownik.getCurrentUser().idUzytkownik;
    }
    
}
