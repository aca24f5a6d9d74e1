/*
 * Applies deletions reported by the server to the local database. The last processed deletion
 * version is kept in the KLUCZ_LAST_DELETED_OBJECT_VERSION setting, created as "0" when absent.
 * Each reported row is deleted through the DAO chosen by its type, while the highest version seen
 * is tracked. After a page, that version is saved and synchronize calls itself until the server
 * returns no list. A static flag makes overlapping calls return at once.
 */
package braga.cobrador.dao;

import android.util.Log;

import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Firma;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Leasing;
import braga.cobrador.model.PozyczkaFirmowa;
import braga.cobrador.model.Usluga;
import braga.cobrador.model.Ustawienie;
import braga.cobrador.model.Wierzytelnosc;
import braga.cobrador.services.SynchronizeService;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsunietyObiektDAO {

    /**
     * These values are matched against each row's "type" field. They must be compile-time
     * constants to serve as switch case labels.
     */
    static final String RODZAJ_KLIENT = "klient";
    static final String RODZAJ_WIERZYTELNOSC = "wierzytelnosc";
    static final String RODZAJ_ZADANIE = "zadanie";
    static final String RODZAJ_PARAGON = "paragon";
    static final String RODZAJ_FAKTURA = "faktura";
    static final String RODZAJ_POZYCZKA = "pozyczka";
    static final String RODZAJ_POZYCZKA_FIRMOWA = "pozyczka_firmowa";
    static final String RODZAJ_USLUGA = "usluga";
    static final String RODZAJ_FIRMA = "firma";
    static final String RODZAJ_LEASING = "leasing";

    /**
     * Shared by every synchronize call. It is cleared in each callback branch, including just
     * before the recursive call.
     */
    static private boolean synchroProcess = false;

    static public void synchronize() {
        // Procesujemy tylko jeden request naraz
        if (synchroProcess)
            return;

        synchroProcess = true;
        Ustawienie ustawienie;
        try {
            ustawienie = UstawienieDAO.get("KLUCZ_LAST_DELETED_OBJECT_VERSION");
        } catch (BrakDanychException e) {
            // The missing setting is created and then read back, so the object carries isFromDB
            // from retrive and the later save updates the row instead of inserting a second one.
            UstawienieDAO.setValue("KLUCZ_LAST_DELETED_OBJECT_VERSION", "0");
            ustawienie = UstawienieDAO.get("KLUCZ_LAST_DELETED_OBJECT_VERSION");
        }

        CobradorApiClient api = new CobradorApiClient();
        final Ustawienie ustawienieFinal = ustawienie;
        // The version is parsed once for the request. ustawienieFinal.wartosc is then moved
        // forward while the rows are processed.
        final Long version = Long.parseLong(ustawienieFinal.wartosc);
        Log.d("CobradorLog", "X: " + version);

        api.getDeletedObject(
                version,
                new HttpResponseHandler() {
                    @Override
                    public void handleResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            if ( !jObj.isNull("delectedObject") ) {
                                String rodzaj, idObject, wersjaObject;
                                JSONArray jsonArray = jObj.getJSONArray("delectedObject");
                                for (int counter = 0; counter < jsonArray.length(); counter++) {
                                    JSONObject row = jsonArray.getJSONObject(counter);
                                    rodzaj = row.getString("type");
                                    wersjaObject = row.getString("version");
                                    idObject = row.getString("idObject");

                                    // Keeps the largest version regardless of row order. Example:
                                    // stored 3 and rows with versions 5, 9, 7 step the value to 5,
                                    // then 9, then stay at 9, so 9 is saved.
                                    if (Long.parseLong(wersjaObject) > Long.parseLong(ustawienieFinal.wartosc)) {
                                        ustawienieFinal.wartosc = wersjaObject;
                                    }

                                    // A type with no matching case is skipped, but its version
                                    // still counts toward the saved maximum.
                                    switch (rodzaj) {
                                        case RODZAJ_FIRMA:
                                            // Each deletion has its own catch of Throwable. A
                                            // missing object, which makes get throw, or a failed
                                            // kill skips only that row, and the version still
                                            // advances, so the row is not requested again.
                                            try {
                                                Firma doUsuniecia = FirmaDAO.get(idObject);
                                                FirmaDAO.kill(doUsuniecia);
                                            } catch(Throwable e) {}
                                            break;

                                        case RODZAJ_KLIENT:
                                            try {
                                                Klient doUsuniecia = KlientDAO.get(idObject);
                                                KlientDAO.kill(doUsuniecia);
                                            } catch(Throwable e) {}
                                            break;

                                        case RODZAJ_LEASING:
                                            try {
                                                Leasing doUsuniecia = LeasingDAO.get(idObject);
                                                LeasingDAO.kill(doUsuniecia);
                                            } catch(Throwable e) {}
                                            break;

                                        case RODZAJ_USLUGA:
                                            try {
                                                // usluga and zadanie ids are parsed as ints. A
                                                // non-numeric id throws and is swallowed like any
                                                // other failure.
                                                Usluga doUsuniecia = UslugaDAO.get(Integer.parseInt(idObject));
                                                UslugaDAO.kill(doUsuniecia);
                                            } catch(Throwable e) {}
                                            break;

                                        case RODZAJ_WIERZYTELNOSC:
                                            try {
                                                Wierzytelnosc doUsuniecia = WierzytelnoscDAO.get(idObject);
                                                // The linked pozyczka is removed first when
                                                // idPozyczka is not empty, and the wierzytelnosc
                                                // after it. Both deletions are under the same catch.
                                                if (!doUsuniecia.idPozyczka.equals("")) {
                                                    PozyczkaDAO.kill(doUsuniecia.getPozyczka());
                                                }
                                                WierzytelnoscDAO.kill(doUsuniecia);
                                            } catch(Throwable e) {}
                                            break;

                                        case RODZAJ_POZYCZKA:
                                            try {
                                                PozyczkaDAO.kill(PozyczkaDAO.get(idObject));
                                            } catch(Throwable e) {}
                                            break;

                                        case RODZAJ_POZYCZKA_FIRMOWA:
                                            try {
                                                PozyczkaFirmowa doUsuniecia = PozyczkaFirmowaDAO.get(idObject);
                                                PozyczkaFirmowaDAO.kill(doUsuniecia);
                                            } catch(Throwable e) {}
                                            break;

                                        case RODZAJ_ZADANIE:
                                            try {
                                                ZadaniaDAO.kill(ZadaniaDAO.get(Integer.parseInt(idObject)));
                                            } catch(Throwable e) {}
                                            break;

                                         // Nie usuwamy Paragonu

                                         case RODZAJ_PARAGON:
                                             // The version of a paragon still advances, but
                                             // nothing is deleted.
                                             break;

                                         case RODZAJ_FAKTURA:
                                             try {
                                                 FakturaDAO.kill(FakturaDAO.get(idObject));
                                             } catch(Throwable e) {}
                                             break;
                                    }
                                }

                                // Po zakończeniu zapis nowej największej wersji
                                UstawienieDAO.save(ustawienieFinal);
                                // Cleared after the new version is saved and before the recursive
                                // call, so the guard does not stop the next page, which then reads
                                // the saved version.
                                synchroProcess = false;
                                UsunietyObiektDAO.synchronize();

                            }
                            else
                                synchroProcess = false;

                        } catch ( Throwable e ) {
                            // An error before the save leaves the stored version unchanged, so the
                            // same page is requested again on the next run. Deletions already done
                            // remain.
                            synchroProcess = false;
                            Telemetry.telemetryException("DeletedOfflineSync", e);
                            SynchronizeService.sendToast("CB:11501 Brak połączenia z Internetem");
                        }
                    }

                    @Override
                    public void handleError(int statusCode) {
                        // An HTTP error clears the flag so a later synchronize can run.
                        synchroProcess = false;
                        SynchronizeService.sendToast("CB:11501 Brak połączenia z Internetem");
                    }
                }
        );
    }
}
