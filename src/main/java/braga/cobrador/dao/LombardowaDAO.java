/*
 * Keeps a local SQLite copy of the lombardowa table in step with the server and serves it to the
 * rest of the app. Reads go through the DB helper and setAllFromDB, which turns the current row
 * into a Lombardowa marked as loaded from the database. synchronize reads the highest stored
 * wersja and asks the API v2 client for newer rows. It writes them in one transaction through
 * multipleUpdate and then calls itself again, pulling pages one after another until a reply holds
 * no lombardowa array. A static flag stops a second pass from starting while a request is in
 * flight.
 */
package braga.cobrador.dao;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import braga.cobrador.comm.CobradorApi2Client;
import braga.cobrador.comm.ResponseHandler;
import braga.cobrador.comm.ResponseInfo;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.db.DB;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Lombardowa;
import braga.cobrador.services.SynchronizeService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LombardowaDAO {

    /**
     * Set to true when synchronize starts and set back to false by the response or exception
     * callback; while it is true, further synchronize calls return at once.
     */
    private static boolean synchroProcess = false;

    private LombardowaDAO(){}

    /**
     * Pobiera model na podstawie ID
     * @return Lombardowa
     */
    public static Lombardowa get(Integer id)
    {
        // A null id gives a new, empty model; synchronize uses this as the blank target before
        // filling it from JSON.
        if(id!= null){
            return retrive(id);
        }
        return new Lombardowa();
    }


    /**
     * Pobranie modelu
     */
    private static Lombardowa retrive(Integer id)
    {
        DB db = new DB();
        db.query(
                "SELECT * " +
                "FROM lombardowa " +
                "WHERE id_lombardowa = '"+ id +"' ");

        Lombardowa item;
        // A missing row ends in BrakDanychException, so the caller gets either a filled model or
        // an exception, not null.
        if(db.nextRecord()){
            item = setAllFromDB(db);
        }else{
            throw new BrakDanychException("CB:12301 Brak rekordu Abonamentu o identyfikatorze: "+id);
        }
        db.close();
        return item;
    }


    /**
     * Returns the largest stored wersja as text; synchronize passes it to the API as the version
     * to fetch changes from.
     */
    public static String getMaxLombardowaVersion()
    {
        DB db = new DB();
        db.query(
                "SELECT max(wersja) max_wersja " +
                "FROM lombardowa ");
        if(db.nextRecord())
        {
            String version = db.f("max_wersja");
            db.close();
            // max() without GROUP BY returns one row even on an empty table, holding NULL; that
            // case becomes a zero-filled string, which Long.parseLong in synchronize turns into 0.
            if(version== null){
                return "00000000000000";
            }
            return version;
        }else{
            throw new RuntimeException("CB:12302 Błąd synchronizacji tablicy abonament");
        }
    }


    /**
     * Wypełnienie modelu danymi z DB
     */
    private static Lombardowa setAllFromDB(DB db)
    {
        Lombardowa item = new Lombardowa();
        // Columns map onto fields of the same meaning, except kwota_pozostalo, which fills
        // pozostaloDoZaplacenia; isFromDB set below is what lets kill delete the model later.
        item.idLombardowa = db.fLong("id_lombardowa");
        item.idProdukt = db.fInt("id_produkt");
        item.kodKlienta = db.f("kod_klienta");
        item.numerUmowy = db.f("numer_umowy");
        item.dataUdzielenia = db.f("data_udzielenia");
        item.idFirma = db.fInt("id_firma");
        item.wersja = db.fLong("wersja");
        item.status = db.f("status");
        item.kwota  = db.fDouble("kwota");
        item.kwotaWymagana = db.fDouble("kwota_wymagana");
        item.pozostaloDoZaplacenia  = db.fDouble("kwota_pozostalo");
        item.metaJson = db.f("meta_json");

        item.isFromDB = true;
        return item;
    }

    /**
     * Writes a batch of models with one compiled statement inside one transaction; INSERT OR
     * REPLACE replaces any existing row whose key conflicts, so rows already present are
     * overwritten with the incoming data.
     */
    public static void multipleUpdate( ArrayList<Lombardowa> list){

        DB db = new DB();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO lombardowa (id_lombardowa, id_produkt, kod_klienta, numer_umowy, data_udzielenia, id_firma, wersja, status, kwota, kwota_wymagana, kwota_pozostalo, meta_json) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        db.beginTransaction();
        try {

            for(Lombardowa l : list) {

                // Clearing first keeps a value bound for the previous item from leaking into this
                // one; bind positions must follow the column order in the statement above.
                stmt.clearBindings();
                stmt.bindLong(1,    l.idLombardowa);
                stmt.bindLong(2,    l.idProdukt);
                stmt.bindString(3,     l.kodKlienta);
                stmt.bindString(4,     l.numerUmowy);
                stmt.bindString(5,     l.dataUdzielenia);
                stmt.bindLong(6,     l.idFirma);
                stmt.bindLong(7,     l.wersja);
                stmt.bindString(8,     l.status);
                stmt.bindDouble(9,     l.kwota);
                stmt.bindDouble(10,     l.kwotaWymagana);
                stmt.bindDouble(11,     l.pozostaloDoZaplacenia);
                stmt.bindString(12,    l.metaJson);

                stmt.execute();
            }

            // Reached only after the loop finishes; if any bind or execute throws, including
            // bindString on a null value, which Android rejects with IllegalArgumentException,
            // endTransaction in the finally block rolls back the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Usunięcie modelu
     */
    public static Boolean kill(Lombardowa item)
    {
        DB db = new DB();
        // Only models loaded from the database are deleted; a new model returns FALSE without
        // touching the table.
        return item.isFromDB ? db.delete(
                "lombardowa",
                "id_lombardowa = '"+ item.idLombardowa +"'") : Boolean.FALSE;
    }

    /**
     * Pobranie listy aktywnych abonamentów dla klienta
     */
    public static  ArrayList<Lombardowa> getAllActiveByKlient(Klient klient)
    {
        ArrayList<Lombardowa> list = new ArrayList<Lombardowa>();
        // The client code is quoted and escaped with sqlEscapeString, then the status filter and
        // an ascending sort on data_udzielenia are appended.
        String sql =
                "SELECT * " +
                "FROM lombardowa " +
                "WHERE kod_klienta = "+ DatabaseUtils.sqlEscapeString(String.valueOf(klient.kod)) +" ";
        sql +=  "AND status = '" + Lombardowa.AKTYWNA + "' ";
        sql +=  "ORDER BY data_udzielenia ";

        DB db = new DB();
        db.query(sql);
        Lombardowa item;
        while (db.nextRecord()){
            item = setAllFromDB(db);
            list.add(item);
        }
        return list;
    }

    /**
     * Synchronizacja z API
     */
    public static void synchronize() {
        if(LombardowaDAO.synchroProcess){
            return;
        }
        LombardowaDAO.synchroProcess = true;
        Long maxVersion = Long.parseLong(LombardowaDAO.getMaxLombardowaVersion());

        Log.d("CobradorLog", "A: "+ maxVersion);
        CobradorApi2Client client = new CobradorApi2Client();
        // The call is asynchronous; the flag stays set until one of the two callbacks below clears
        // it.
        client.getLombardowaChanged(maxVersion, new ResponseHandler() {
            @Override
            public void handleResponse(ResponseInfo response) {

                try {
                    JSONObject json = new JSONObject(response.response);
                    SynchronizeService.updateLombardowasSyncStats(json.getInt("pozostalo"));

                    // org.json's isNull is true for a missing key as well as for JSON null, so
                    // either one ends the paging and resets the stats to 0.
                    if (!json.isNull("lombardowa")) {
                        Lombardowa item;
                        ArrayList<Lombardowa> list = new ArrayList<>();
                        JSONArray jsonList = json.getJSONArray("lombardowa");

                        for (int i = 0; i < jsonList.length(); i++) {
                            JSONObject jsonItem = jsonList.getJSONObject(i);
                            item = LombardowaDAO.get(null);
                            // optLong gives 0 when idLombardowa is absent; updateFromJSON then
                            // fills the remaining fields.
                            item.idLombardowa = jsonItem.optLong("idLombardowa");
                            item.updateFromJSON(jsonItem);
                            list.add(item);
                        }
                        multipleUpdate(list);
                        // The flag must be cleared before the recursive call, or its guard would
                        // return at once; the next call reads the new maximum wersja from the
                        // table after this write and requests the following page.
                        LombardowaDAO.synchroProcess = false;

                        //uruchamiamy ponownie synchronizacje
                        synchronize();
                    } else {
                        SynchronizeService.updateLombardowasSyncStats(0);
                        LombardowaDAO.synchroProcess = false;
                    }
                } catch (Throwable e) {
                    // Any Throwable, whether a parse error, a missing pozostalo key or a database
                    // failure in multipleUpdate, resets the flag, is reported to telemetry and is
                    // shown as a toast.
                    LombardowaDAO.synchroProcess = false;
                    Telemetry.telemetryException("LombardowasOfflineSync", e);
                    SynchronizeService.sendToast("CB:12303 Brak połączenia z Internetem");
                }



            }

            @Override
            public void handleException(ResponseInfo response) {
                // On a transport failure the flag is reset so a later call can start again, and
                // the reply text goes to telemetry.
                LombardowaDAO.synchroProcess = false;
                Telemetry.telemetry("LombardowasOfflineSync: " + response.response);
                SynchronizeService.sendToast("CB:12304 Brak połączenia z Internetem");
            }
        });
    }




    /**
     * Same query as getAllActiveByKlient, but filtered on Lombardowa.OFERTA.
     */
    public static ArrayList<Lombardowa> getAllOfferByKlient(Klient klient)
    {
        ArrayList<Lombardowa> list = new ArrayList<Lombardowa>();
        String sql =
                "SELECT * " +
                        "FROM lombardowa " +
                        "WHERE kod_klienta = "+ DatabaseUtils.sqlEscapeString(String.valueOf(klient.kod)) +" ";
        sql +=  "AND status = '" + Lombardowa.OFERTA + "' ";
        sql +=  "ORDER BY data_udzielenia ";

        DB db = new DB();
        db.query(sql);
        Lombardowa item;
        while (db.nextRecord()){
            item = setAllFromDB(db);
            list.add(item);
        }
        return list;
    }
}
