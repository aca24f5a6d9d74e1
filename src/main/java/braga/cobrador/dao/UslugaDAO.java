/*
 * Keeps the local usluga table in step with Usluga objects and with the server's list of changed
 * services. Single rows are read through get, retrive and setAllFromDB, and saved through save,
 * which uses the isFromDB flag to choose between update and insert. synchronize reads the highest
 * stored wersja, asks the API for services changed after it, and writes each page with
 * multipleUpdate in one transaction. It then calls itself again until the server returns no usluga
 * list. A static flag makes overlapping synchronize calls return at once, and each callback branch
 * clears it. The list queries all build rows through setAllFromDB and order them by
 * data_platnosci.
 */
package braga.cobrador.dao;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.db.DB;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Firma;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Leasing;
import braga.cobrador.model.PozyczkaFirmowa;
import braga.cobrador.model.Usluga;
import braga.cobrador.services.SynchronizeService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UslugaDAO {

    /**
     * Shared by every synchronize call. It is set while a request and its follow-up pages run, and
     * cleared in each callback branch. It is a plain static field with no locking.
     */
    private static boolean synchroProcess = false;

    private UslugaDAO() {}

    /**
     * A null id gives a new empty Usluga. Only the database path through retrive sets isFromDB.
     */
    public static Usluga get(Integer uslugaId) {
        if (uslugaId == null) {
            return new Usluga();
        }
        else {
            return retrive(uslugaId);
        }
    }

    /**
     * Looks up one row by id and throws BrakDanychException when no row matches, so callers must
     * be ready for that exception.
     */
    private static Usluga retrive(Integer uslugaId) {
        DB db = new DB();
        db.query("SELECT * FROM usluga WHERE id_usluga = '" + uslugaId + "' ");

        if (!db.nextRecord())
            throw new BrakDanychException("CB:11001 Brak rekordu usługi o identyfikatorze: " + uslugaId);

        Usluga usluga = setAllFromDB(db);

        db.close();
        return usluga;
    }

    /**
     * Copies the current cursor row into a new Usluga, so the caller must have advanced the cursor
     * with nextRecord first. The flags are stored in two ways: elastyczna_kwota is text compared
     * with "1", while faktura_przy_wyplacie is read as an int and compared with 1. Any other
     * value, such as 2, reads as false. isFromDB is set to true so that a later save updates the
     * row instead of inserting it.
     */
    private static Usluga setAllFromDB(DB db) {
        Usluga usluga = new Usluga();
        usluga.idUsluga = db.fInt("id_usluga");
        usluga.idPozyczka = db.fInt("id_pozyczka");
        usluga.idFirma = db.fInt("id_firma");
        usluga.idProdukt = db.fInt("id_produkt");
        usluga.idLeasing = db.fInt("id_leasing");
        usluga.nazwa = db.f("nazwa");
        usluga.kwotaBrutto = db.fDouble("kwota_brutto");
        usluga.kwotaBruttoZaplacona = db.fDouble("kwota_brutto_zaplacono");
        usluga.kwotaBruttoPozostalo = db.fDouble("kwota_brutto_pozostalo");
        usluga.elastycznaKwota = db.f("elastyczna_kwota").equals("1");
        usluga.idStatusUslugi = db.fInt("id_status_uslugi");
        usluga.guid = db.f("guid");
        usluga.kodKlienta = db.f("kod_klienta");
        usluga.wersja = db.f("wersja");
        usluga.dataPlatnosci = db.f("data_platnosci");
        usluga.fakturaPrzyWyplacie = db.fInt("faktura_przy_wyplacie").equals(1);

        usluga.isFromDB = true;
        return usluga;
    }

    /**
     * Writes every model column. An object loaded from the database updates its row by id_usluga;
     * any other object is inserted. The result is the Boolean returned by DB.
     */
    public static Boolean save (Usluga usluga) {
        DB db = new DB();
        ContentValues cv = new ContentValues();

        cv.put("id_usluga", usluga.idUsluga);
        cv.put("id_pozyczka", usluga.idPozyczka);
        cv.put("id_firma", usluga.idFirma);
        cv.put("id_produkt", usluga.idProdukt);
        cv.put("id_leasing", usluga.idLeasing);
        cv.put("nazwa", usluga.nazwa);
        cv.put("kwota_brutto", usluga.kwotaBrutto);
        cv.put("kwota_brutto_zaplacono", usluga.kwotaBruttoZaplacona);
        cv.put("kwota_brutto_pozostalo", usluga.kwotaBruttoPozostalo);
        // Both flags are written in the form setAllFromDB reads back: text "1"/"0" here and int
        // 1/0 for faktura_przy_wyplacie.
        cv.put("elastyczna_kwota", usluga.elastycznaKwota ? "1": "0");
        cv.put("id_status_uslugi", usluga.idStatusUslugi);
        cv.put("guid", usluga.guid);
        cv.put("kod_klienta", usluga.kodKlienta);
        cv.put("wersja", usluga.wersja);
        cv.put("data_platnosci", usluga.dataPlatnosci);
        cv.put("faktura_przy_wyplacie", usluga.fakturaPrzyWyplacie ? 1 : 0);


        if (usluga.isFromDB) {
            return db.update("usluga", cv, "id_usluga = " + usluga.idUsluga);

        } else {
            cv.put("id_usluga", usluga.idUsluga);
            return db.insert("usluga", cv);
        }
    }

    /**
     * Upserts a whole batch. INSERT OR REPLACE replaces any row with the same id_usluga and
     * inserts the others, so isFromDB is ignored here. Unlike save, this path also fills
     * id_pozyczka_firmowa. An empty list opens and commits a transaction that writes nothing.
     */
    public static void multipleUpdate(ArrayList<Usluga> arrayList) {
        // Szybkie zapisywanie wierszy w pojedynczej transakcji
        DB db = new DB();
        // The bind indexes below follow this column list, where id_leasing (16) and
        // id_pozyczka_firmowa (17) come last, not in their place in the model.
        SQLiteStatement statement = db.compileStatement(
                "INSERT OR REPLACE INTO usluga " +
                "(id_usluga, id_pozyczka, id_firma, id_produkt, nazwa, kwota_brutto, " +
                "kwota_brutto_zaplacono, kwota_brutto_pozostalo, " +
                "elastyczna_kwota, id_status_uslugi, guid, kod_klienta, wersja, data_platnosci, faktura_przy_wyplacie, id_leasing, id_pozyczka_firmowa) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        // If any bind or execute throws, setTransactionSuccessful is skipped, endTransaction rolls
        // back the whole batch, and the exception reaches the caller.
        db.beginTransaction();
        try {

            for (Usluga usluga : arrayList) {
                // Resets all 17 parameters before each row, so no value from the previous row can
                // remain bound.
                statement.clearBindings();
                statement.bindLong(1, usluga.idUsluga);
                // Only idPozyczka gets an explicit NULL. The other Integer fields bound with
                // bindLong are unboxed, so a null idFirma, idProdukt or idStatusUslugi throws
                // NullPointerException and rolls back the batch.
                if (usluga.idPozyczka != null) { statement.bindLong(2, usluga.idPozyczka); } else { statement.bindNull(2); }
                statement.bindLong(3, usluga.idFirma);
                statement.bindLong(4, usluga.idProdukt);
                statement.bindString(5, usluga.nazwa);
                statement.bindDouble(6, usluga.kwotaBrutto);
                statement.bindDouble(7, usluga.kwotaBruttoZaplacona);
                statement.bindDouble(8, usluga.kwotaBruttoPozostalo);
                statement.bindString(9, (usluga.elastycznaKwota ? "1" : "0"));
                statement.bindLong(10, usluga.idStatusUslugi);
                statement.bindString(11, usluga.guid);
                statement.bindString(12, usluga.kodKlienta);
                statement.bindString(13, usluga.wersja);
                statement.bindString(14, usluga.dataPlatnosci);
                statement.bindString(15, (usluga.fakturaPrzyWyplacie ? "1" : "0"));
                // A null idLeasing is written as an empty string, while a null idPozyczkaFirmowa
                // at index 17 is written as NULL.
                statement.bindString(16, (usluga.idLeasing == null ? "" : usluga.idLeasing.toString()));
                if (usluga.idPozyczkaFirmowa != null) { statement.bindString(17, usluga.idPozyczkaFirmowa.toString()); } else { statement.bindNull(17); }

                statement.execute();
            }

            // Marking the transaction successful is what makes endTransaction commit instead of
            // roll back.
            db.setTransactionSuccessful();
        } finally {
            // Runs on both success and failure, so the transaction always ends and the compiled
            // statement is released.
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * Deletes only rows that were loaded from the database. An object that was never saved returns
     * false without touching the table.
     */
    public static Boolean kill (Usluga usluga) {
        DB db = new DB();
        if (usluga.isFromDB)
            return db.delete("usluga", "id_usluga = '" + usluga.idUsluga + "'");
        else
            return false;
    }

    /**
     * Returns the largest wersja as a string. On an empty table SQL max returns NULL, which
     * triggers the fallback below.
     */
    public static String getMaxUslugaVersion() {
        // Pobiera max wersję

        DB db = new DB();
        db.query(
                "SELECT max(wersja) max_wersja " +
                        "FROM usluga "
        );
        if (!db.nextRecord()) {
            throw new RuntimeException("CB:11002 Błąd synchronizacji tablicy pozyczka");
        }

        String wersja = db.f("max_wersja");
        db.close();
        // The fallback is all zeros, so Long.parseLong in synchronize yields 0 and the first
        // request asks for changes after version 0.
        if (wersja == null)
            return "00000000000000";
        else
            return wersja;
    }

    /**
     * Fetches pages of changed services until the server has none left. Each page moves the stored
     * maximum wersja forward, which sets the starting point for the next request.
     */
    public static void synchronize () {
        if (synchroProcess)
            return;

        synchroProcess = true;
        // wersja must be numeric text, because it is parsed as a long before the request is sent.
        final Long version = Long.parseLong(getMaxUslugaVersion());
        Log.d("CobradorLog", "U: " + version);
        CobradorApiClient api = new CobradorApiClient();
        api.getServicesChanged(
                version,
                new HttpResponseHandler() {

                    @Override
                    public void handleResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // The server's pozostalo count is passed straight to the sync
                            // statistics on every page.
                            Integer pozostalo = jObj.getInt("pozostalo");
                            SynchronizeService.updateUslugiSyncStats(pozostalo);

                            // JSONObject.isNull is true both for a missing key and for JSON null,
                            // so either one ends the paging.
                            if (!jObj.isNull("usluga")) {
                                ArrayList<Usluga> uslugi = new ArrayList<Usluga>();
                                JSONArray jsonArray = jObj.getJSONArray("usluga");
                                for (int counter = 0; counter < jsonArray.length(); counter++) {
                                    JSONObject row = jsonArray.getJSONObject(counter);
                                    // get(null) gives a fresh object. The id is set before
                                    // updateFromJSON fills the remaining fields, and
                                    // multipleUpdate upserts the row by that id.
                                    Usluga usluga = UslugaDAO.get(null);
                                    usluga.idUsluga = row.getInt("idUsluga");
                                    usluga.updateFromJSON(row);
                                    uslugi.add(usluga);
                                }
                                UslugaDAO.multipleUpdate(uslugi);
                                // The flag must be cleared before the recursive call, or the guard
                                // at the top would return at once and paging would stop. Example:
                                // stored maximum 100, and a page with rows up to 150 is written,
                                // so the next call requests changes after 150.
                                synchroProcess = false;
                                UslugaDAO.synchronize();
                            } else {
                                synchroProcess = false;
                                // With no page left, the statistics are set to zero and the loop
                                // ends without another request.
                                SynchronizeService.updateUslugiSyncStats(0);
                            }

                        } catch (Throwable e){
                            synchroProcess = false;
                            Telemetry.telemetryException("UslugaOfflineSync", e);
                            SynchronizeService.sendToast("CB:11003 Brak połączenia z Internetem");
                        }
                    }

                    @Override
                    public void handleError(int statusCode) {
                        // An HTTP error also clears the flag so the next synchronize is not
                        // blocked.
                        synchroProcess = false;
                        SynchronizeService.sendToast("CB:11004 Brak połączenia z Internetem");
                    }
                }
        );
    }

    /**
     * Returns every row for the client code, escaped with sqlEscapeString and ordered by payment
     * date. No filter is applied on status or remaining amount, and the result is an empty list
     * when nothing matches.
     */
    static public ArrayList<Usluga> getAllActiveByKlient(Klient klient) {
        ArrayList<Usluga> uslugis = new ArrayList<>();
        String sQuery = "SELECT * FROM usluga WHERE kod_klienta = " + DatabaseUtils.sqlEscapeString(klient.kod) + " ";

        sQuery += "ORDER BY data_platnosci";

        DB db = new DB();
        db.query(sQuery);
        while(db.nextRecord()) {
            Usluga usluga = setAllFromDB(db);
            uslugis.add(usluga);
        }
        return uslugis;
    }

    /**
     * Narrows to one company and to rows with kwota_brutto_pozostalo above zero, so fully paid
     * services are left out.
     */
    static public ArrayList<Usluga> getAllActiveByKlientFirma(Klient klient, Firma firma) {
        ArrayList<Usluga> uslugis = new ArrayList<>();
        String sQuery = "SELECT * " ;
        sQuery += "FROM usluga " ;
        sQuery += "WHERE kod_klienta = " + DatabaseUtils.sqlEscapeString(klient.kod) + " AND " ;
        sQuery += " id_firma = '"+firma.idFirma+"' AND " ;
        sQuery += " kwota_brutto_pozostalo > 0 ";

        sQuery += "ORDER BY data_platnosci";

        DB db = new DB();
        db.query(sQuery);
        while(db.nextRecord()) {
            Usluga usluga = setAllFromDB(db);
            uslugis.add(usluga);
        }
        return uslugis;
    }

    /**
     * Matches id_leasing against the leasing id quoted as a text literal.
     */
    static public ArrayList<Usluga> getAllActiveByLeasing(Leasing leasing) {
        ArrayList<Usluga> uslugis = new ArrayList<>();
        String sQuery = "SELECT * FROM usluga WHERE id_leasing = '"+leasing.idLeasing+"' ";

        sQuery += "ORDER BY data_platnosci";

        DB db = new DB();
        db.query(sQuery);
        while(db.nextRecord()) {
            Usluga usluga = setAllFromDB(db);
            uslugis.add(usluga);
        }
        return uslugis;
    }

    /**
     * Matches id_pozyczka_firmowa, a column that this class writes only through multipleUpdate.
     */
    static public ArrayList<Usluga> getAllActiveByPozyczkaFirmowa(PozyczkaFirmowa pozyczkaFirmowa) {
        ArrayList<Usluga> uslugis = new ArrayList<>();
        String sQuery = "SELECT * FROM usluga WHERE id_pozyczka_firmowa = '"+pozyczkaFirmowa.idPozyczkaFirmowa+"' ";

        sQuery += "ORDER BY data_platnosci";

        DB db = new DB();
        db.query(sQuery);
        while(db.nextRecord()) {
            Usluga usluga = setAllFromDB(db);
            uslugis.add(usluga);
        }
        return uslugis;
    }

}
