/*
 * Keeps a local SQLite copy of the pozyczka table and serves it to the rest of the app. Rows are
 * read through setAllFromDB, written one at a time with save or in batches with multipleUpdate,
 * removed with kill, and listed per client with or without a status filter. synchronize takes the
 * highest stored wersja and asks the v1 API client for newer rows. It writes them in one
 * transaction and calls itself again until a reply has no pozyczka array. A static flag keeps a
 * second pass from starting while a request is pending. Ids are text and are quoted with
 * sqlEscapeString where they enter SQL.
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
import braga.cobrador.model.Klient;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.services.SynchronizeService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PozyczkaDAO
{

    /**
     * True from the start of synchronize until a response or error callback clears it; while it is
     * true, synchronize returns at once.
     */
    private static boolean synchroProcess = false;

    private PozyczkaDAO(){}

    /**
     * Pobiera model na podstawie ID
     * @return Pozyczka
     */
    public static Pozyczka get(String id)
    {
        // A null id gives a new, empty model; synchronize fills such a model from JSON.
        if(id!= null){
            return retrive(id);
        }
        return new Pozyczka();
    }


    /**
     * Pobranie modelu pozyczki
     */
    private static Pozyczka retrive(String id)
    {
        // The text id is quoted and escaped by sqlEscapeString, so an id containing a quote stays
        // a single literal.
        DB db = new DB();
        db.query(
                "SELECT * " +
                        "FROM pozyczka " +
                        "WHERE id_pozyczka = "+ DatabaseUtils.sqlEscapeString(id) +" ");

        Pozyczka item;
        if(db.nextRecord()){
            item = setAllFromDB(db);
        }else{
            // No match throws BrakDanychException instead of returning null.
            throw new BrakDanychException("CB:10101 Brak rekordu pozyczki o identyfikatorze: "+id);
        }
        db.close();
        return item;
    }


    /**
     * Returns the largest stored wersja as text; max() over an empty table still yields one row
     * holding NULL, which becomes a zero-filled string that synchronize parses to 0.
     */
    public static String getMaxPozyczkaVersion()
    {
        DB db = new DB();
        db.query(
                "SELECT max(wersja) max_wersja " +
                        "FROM pozyczka "
        );
        if(db.nextRecord())
        {
            String version = db.f("max_wersja");
            db.close();
            if(version== null){
                return "00000000000000";
            }
            return version;
        }else{
            throw new RuntimeException("CB:10102 Błąd synchronizacji tablicy pozyczka");
        }
    }

    /**
     * Synchronizacja z API
     */
    public static void synchronize() {

        if (PozyczkaDAO.synchroProcess) {
            return;
        }
        PozyczkaDAO.synchroProcess = true;
        Long maxVersion = Long.parseLong(PozyczkaDAO.getMaxPozyczkaVersion());

        Log.d("CobradorLog", "P: " + maxVersion);

        CobradorApiClient client = new CobradorApiClient();
        // The v1 client is asynchronous and hands the reply body to the callback as a string.
        client.getLoansChanged(maxVersion, new HttpResponseHandler() {
            @Override
            public void handleResponse(String response) {
                try {

                    JSONObject json = new JSONObject(response);
                    // getInt throws if pozostalo is missing, which sends the whole reply to the
                    // catch block before anything is stored.
                    SynchronizeService.updatePozyczkiSyncStats(json.getInt("pozostalo"));

                    // isNull is true for a missing key or JSON null; either one ends the paging
                    // and sets the stats to 0.
                    if (!json.isNull("pozyczka")) {
                        Pozyczka item;
                        ArrayList<Pozyczka> list = new ArrayList<Pozyczka>();
                        JSONArray jsonList = json.getJSONArray("pozyczka");

                        for (int i = 0; i < jsonList.length(); i++) {
                            JSONObject jsonItem = jsonList.getJSONObject(i);
                            item = PozyczkaDAO.get(null);
                            // The id is read with getString, so a row without idPozyczka throws
                            // and the whole page is dropped before multipleUpdate runs.
                            item.idPozyczka = jsonItem.getString("idPozyczka");
                            item.updateFromJSON(jsonItem);
                            list.add(item);
                        }
                        PozyczkaDAO.multipleUpdate(list);
                        // Cleared before the recursive call, whose guard would otherwise stop it;
                        // that call reads the new maximum wersja from the table and requests the
                        // next page.
                        PozyczkaDAO.synchroProcess = false;
                        //uruchamiamy ponownie synchronizacje
                        PozyczkaDAO.synchronize();
                    } else {
                        PozyczkaDAO.synchroProcess = false;
                        SynchronizeService.updatePozyczkiSyncStats(0);
                    }
                } catch (Throwable e) {
                    // Any Throwable, including database errors in multipleUpdate, resets the flag,
                    // goes to telemetry and is shown as a toast.
                    PozyczkaDAO.synchroProcess = false;
                    Telemetry.telemetryException("PozyczkaOfflineSync", e);
                    SynchronizeService.sendToast("CB:10203 Brak połączenia z Internetem");
                }
            }

            // An HTTP error resets the flag and shows a toast; nothing is written.
            public void handleError(int statusCode) {
                PozyczkaDAO.synchroProcess = false;
                SynchronizeService.sendToast("CB:10204 Brak połączenia z Internetem");
            }
        });
    }


    /**
     * Wypełnienie modelu danymi z DB
     */
    private static Pozyczka setAllFromDB(DB db)
    {
        Pozyczka item = new Pozyczka();
        item.idPozyczka = db.f("id_pozyczka");
        item.idProdukt = db.fInt("id_produkt");
        item.kodKlienta = db.f("kod_klienta");
        item.idFirma = db.f("id_firma");
        // kwota and koszty are stored as text with commas turned into dots, so "12,50" is read as
        // "12.50"; the kwota column fills the kapital field.
        item.kapital = db.f("kwota").replace(",",".");
        item.koszty = db.f("koszty").replace(",",".");
        item.dataUdzielenia = db.f("data_udzielenia");
        item.numerUmowy = db.f("numer_umowy");
        item.wersja = db.f("wersja");
        item.status = db.f("status");
        item.guid = db.f("guid");
        item.zaplacono = db.f("zaplacono");

        item.kosztyOdnowienia = db.f("koszty_odnowienia");
        item.kwotaNastepnejRaty = db.f("kwota_nastepnej_raty");
        item.kapitalPozostalo = db.f("kapital_pozostalo");
        item.meta = db.f("meta");

        // mozna_odnawiac is stored as an integer: 1 means true and any other value false; save and
        // multipleUpdate write 1 or 0.
        item.moznaOdnawiac = db.fInt("mozna_odnawiac").equals(1);

        item.maksymalneKosztyOdnowienia = db.f("max_koszty_odnowienia");
        item.kosztyPozostalo = db.f("koszty_pozostalo");
        item.kapitalPozyczkiOdnawianej = db.f("kapital_odnawianej");

        item.harmParagon = db.f("harm_paragon");

        item.isFromDB = true;
        return item;
    }

    /**
     * Zapisuje pozyczke
     */
    public static Boolean save(Pozyczka item)
    {
        // Builds the full column set; on update the row is matched by the escaped id, and on
        // insert id_pozyczka is added, so an update never changes the key.
        DB db = new DB();
        ContentValues cv = new ContentValues();
        cv.put("kod_klienta", item.kodKlienta);
        cv.put("id_firma", item.idFirma);
        cv.put("kwota", item.kapital);
        cv.put("data_udzielenia", item.dataUdzielenia);
        cv.put("numer_umowy", item.numerUmowy);
        cv.put("wersja", item.wersja);
        cv.put("koszty", item.koszty);
        cv.put("status", item.status);
        cv.put("id_produkt", item.idProdukt);
        cv.put("guid", item.guid);
        cv.put("zaplacono", item.zaplacono);
        cv.put("koszty_odnowienia", item.kosztyOdnowienia);
        cv.put("kwota_nastepnej_raty", item.kwotaNastepnejRaty);
        cv.put("kapital_pozostalo", item.kapitalPozostalo);

        cv.put("mozna_odnawiac", item.moznaOdnawiac ? 1 : 0);
        cv.put("meta", item.meta);
        cv.put("max_koszty_odnowienia", item.maksymalneKosztyOdnowienia);
        cv.put("koszty_pozostalo", item.kosztyPozostalo);
        cv.put("kapital_odnawianej", item.kapitalPozyczkiOdnawianej);

        cv.put("harm_paragon", item.harmParagon);

        if(item.isFromDB){
            return db.update(
                    "pozyczka",
                    cv,
                    "id_pozyczka = "+ DatabaseUtils.sqlEscapeString(String.valueOf(item.idPozyczka)));
        }else{
            cv.put("id_pozyczka", item.idPozyczka);
            return db.insert("pozyczka", cv);
        }
    }

    /**
     * Batch write with one compiled INSERT OR REPLACE inside one transaction; a row whose key
     * conflicts with an existing one is replaced by the incoming data.
     */
    public static void multipleUpdate( ArrayList<Pozyczka> list){

        DB db = new DB();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO pozyczka (id_pozyczka, kod_klienta, id_firma, kwota, data_udzielenia, numer_umowy, wersja, koszty, status, id_produkt, guid, zaplacono, koszty_odnowienia, kwota_nastepnej_raty, kapital_pozostalo, meta, mozna_odnawiac, max_koszty_odnowienia, koszty_pozostalo, kapital_odnawianej, harm_paragon) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        db.beginTransaction();
        try {

            for(Pozyczka p : list) {

                // Bindings are cleared per item so nothing from the previous row carries over;
                // positions must follow the column list above, e.g. position 4 is kwota, bound
                // from kapital.
                stmt.clearBindings();
                // Nineteen of the 21 columns are bound with bindString, which in Android rejects
                // null with IllegalArgumentException, so one null field aborts the batch.
                stmt.bindString(1,     p.idPozyczka);
                stmt.bindString(2,     p.kodKlienta);
                stmt.bindString(3,     p.idFirma);
                stmt.bindString(4,  p.kapital);
                stmt.bindString(5, p.dataUdzielenia);
                stmt.bindString(6, p.numerUmowy);
                stmt.bindString(7,   p.wersja);
                stmt.bindString(8,        p.koszty);
                stmt.bindString(9,       p.status);
                stmt.bindLong(10,   p.idProdukt);
                stmt.bindString(11,       p.guid);
                stmt.bindString(12,       p.zaplacono);
                stmt.bindString(13,     p.kosztyOdnowienia);
                stmt.bindString(14,     p.kwotaNastepnejRaty);
                stmt.bindString(15,    p.kapitalPozostalo);
                stmt.bindString(16,         p.meta);
                stmt.bindLong(17,  p.moznaOdnawiac ? 1 : 0);
                stmt.bindString(18,    p.maksymalneKosztyOdnowienia);
                stmt.bindString(19,       p.kosztyPozostalo);
                stmt.bindString(20,  p.kapitalPozyczkiOdnawianej);
                stmt.bindString(21,         p.harmParagon);

                stmt.execute();
            }

            // Reached only after the loop finishes; on any exception it is skipped, and
            // endTransaction rolls back the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Usunięcie modelu
     */
    public static Boolean kill(Pozyczka item)
    {
        DB db = new DB();
        // Deletes only models loaded from the table; a new model returns FALSE without touching
        // it.
        return item.isFromDB ? db.delete(
                "pozyczka",
                "id_pozyczka = "+ DatabaseUtils.sqlEscapeString(String.valueOf(item.idPozyczka))) : Boolean.FALSE;
    }

    /**
     * Pobranie listy wszystkich pozyczek klienta
     */
    public static ArrayList<Pozyczka> getAllByKlient(Klient klient)
    {
        // Returns rows of every status for the client, sorted ascending by data_udzielenia.
        ArrayList<Pozyczka> list = new ArrayList<Pozyczka>();
        String sql =
                "SELECT * " +
                        "FROM pozyczka " +
                        "WHERE kod_klienta = "+ DatabaseUtils.sqlEscapeString(String.valueOf(klient.kod)) +" ";
        sql +=  "ORDER BY data_udzielenia";

        DB db = new DB();
        db.query(sql);
        Pozyczka item;
        while (db.nextRecord()){
            item = setAllFromDB(db);
            list.add(item);
        }
        return list;
    }



    /**
     * Pobranie listy pozyczek, ofert klienta
     */
    public static ArrayList<Pozyczka> getAllOfferByKlient(Klient klient)
    {
        // Same as getAllByKlient plus a filter on Pozyczka.OFERTA.
        ArrayList<Pozyczka> list = new ArrayList<Pozyczka>();
        String sql =
                "SELECT * " +
                        "FROM pozyczka " +
                        "WHERE kod_klienta = "+ DatabaseUtils.sqlEscapeString(String.valueOf(klient.kod)) +" ";
        sql +=  "AND status = '" + Pozyczka.OFERTA + "' ";
        sql +=  "ORDER BY data_udzielenia";
        DB db = new DB();
        db.query(sql);
        Pozyczka item;
        while (db.nextRecord()){
            item = setAllFromDB(db);
            list.add(item);
        }
        return list;
    }




    /**
     * Pobranie listy aktywnych pozyczek klienta
     */
    public static ArrayList<Pozyczka> getAllActiveByKlient(Klient klient)
    {
        // Same as getAllByKlient plus a filter on Pozyczka.AKTYWNA.
        ArrayList<Pozyczka> list = new ArrayList<Pozyczka>();
        String sql =
                "SELECT * " +
                        "FROM pozyczka " +
                        "WHERE kod_klienta = "+ DatabaseUtils.sqlEscapeString(String.valueOf(klient.kod)) +" ";
        sql +=  "AND status = '" + Pozyczka.AKTYWNA + "' ";
        sql +=  "ORDER BY data_udzielenia";
        DB db = new DB();
        db.query(sql);
        Pozyczka item;
        while (db.nextRecord()){
            item = setAllFromDB(db);
            list.add(item);
        }
        return list;
    }




}
