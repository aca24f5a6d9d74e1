/*
 * Mirrors the leasing table for the app: lookup by id, lists of one client's contracts, single-row
 * save and delete, and a paging sync with the server. synchronize requests rows newer than the
 * highest stored wersja and writes each batch in one transaction through multipleUpdate. It then
 * calls itself again until the server returns no leasing array, and the static synchroProcess flag
 * keeps a second run from starting while a request is pending. Rows read back go through
 * setAllFromDB, which marks them isFromDB so that save chooses update over insert and kill may
 * delete them.
 */
package braga.cobrador.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.db.DB;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Leasing;
import braga.cobrador.services.SynchronizeService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeasingDAO {
    /**
     * Set just before the server request and cleared on each path through the response and error
     * handlers. While it is true, synchronize returns without doing anything.
     */
    private static boolean synchroProcess;
    private LeasingDAO() {}

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * null gives a blank Leasing, which the sync loop uses. A non-null id must exist or retrive
     * throws BrakDanychException.
     */
    public static Leasing get(String idLeasing) {
        if (idLeasing != null) {
            return retrive(idLeasing);
        } else {
            return new Leasing();
        }
    }

    private static Leasing retrive(String idLeasing) {
        DB db = new DB();
        // The id is quote-escaped because it is spliced into the SQL string. It is matched as
        // given, with no case change.
        db.query("SELECT * FROM leasing "
                + "WHERE id_leasing = '" + escapeSql(idLeasing) + "' ");

        if (!db.nextRecord()) {
            throw new BrakDanychException("CB:11101 Brak rekordu leasingu o identyfikatorze: " + idLeasing);
        }

        Leasing leasing = setAllFromDB(db);
        db.close();
        return leasing;
    }

    public static String getMaxLeasingVersion() {
        DB db = new DB();
        db.query("SELECT max(wersja) max_wersja "
                + "FROM leasing ");
        if (!db.nextRecord()) {
            throw new RuntimeException("CB:11102 B\u0142\u0105d synchronizacji tablicy leasing");
        }
        String maxWersja = db.f("max_wersja");
        db.close();
        // max() over an empty table still returns one NULL row. The zeros returned here parse to 0
        // in synchronize, so the request then covers every change.
        if (maxWersja == null) {
            return "00000000000000";
        } else {
            return maxWersja;
        }
    }

    public static void synchronize() {
        if (synchroProcess) {
            return;
        }
        synchroProcess = true;
        // Long.parseLong needs every stored wersja to consist of digits only. The version is read
        // before any request is sent, so a failure here throws to the caller.
        final Long lastVersion = Long.parseLong(getMaxLeasingVersion());
        Log.d("CobradorLog", "L: "+lastVersion);
        CobradorApiClient client = new CobradorApiClient();
        client.getLeasingChanged(lastVersion, new HttpResponseHandler() {
            @Override
            public void handleResponse(final String responseText) {
                try {
                    JSONObject response = new JSONObject(responseText);
                    // pozostalo is handed to SynchronizeService as progress before the batch is
                    // written. A missing key throws a JSONException into the catch below.
                    SynchronizeService.updateLeasingSyncStats(response.getInt("pozostalo"));
                    if (! response.isNull("leasing")) {
                        JSONObject leasingJSON;
                        ArrayList<Leasing> leasingList = new ArrayList<>();
                        JSONArray leasings = response.getJSONArray("leasing");
                        for (int i = 0; i < leasings.length(); i++) {
                            leasingJSON = leasings.getJSONObject(i);
                            Leasing leasing = LeasingDAO.get(null);
                            // The key is copied straight from idLeasing in the JSON. An entry
                            // without it makes getString throw, which ends the sync.
                            leasing.idLeasing = leasingJSON.getString("idLeasing");
                            leasing.updateFromJSON(leasingJSON);
                            leasingList.add(leasing);
                        }
                        // After this write the highest wersja includes the batch, so the recursive
                        // call asks only for newer rows.
                        LeasingDAO.multipleUpdate(leasingList);
                        // Cleared before recursing, because otherwise the guard would stop the
                        // next batch from being fetched.
                        synchroProcess = false;
                        LeasingDAO.synchronize();
                    } else {
                        // A missing leasing array means the server has nothing newer, so progress
                        // goes to 0 and the loop ends.
                        SynchronizeService.updateLeasingSyncStats(0);
                        synchroProcess = false;
                    }
                } catch (Throwable e) {
                    synchroProcess = false;
                    Telemetry.telemetryException("LeasingOfflineSync", e);
                    SynchronizeService.sendToast("CB:11101 Brak po\u0142\u0105czenia z Internetem");
                }
            }
            @Override
            public void handleError(int statusCode) {
                synchroProcess = false;
                SynchronizeService.sendToast("CB:11102 Brak po\u0142\u0105czenia z Internetem");
            }
        });
    }

    /**
     * Copies the current cursor row into a Leasing, so the caller must already have advanced the
     * cursor with nextRecord. Some fields read columns with other names: pozostaloDoSplacenia
     * comes from kapital_pozostalo and kosztyDoSplaceniaNetto from koszty_do_splaty_netto.
     */
    private static Leasing setAllFromDB(DB db) {
        Leasing l = new Leasing();
        l.idLeasing = db.f("id_leasing");
        l.idProdukt =  db.fInt("id_produkt");
        l.kodKlienta = db.f("kod_klienta");
        l.numerUmowy = db.f("numer_umowy");
        l.dataUdzielenia = db.f("data_udzielenia");
        // Decimal commas become dots, so a stored "1234,56" is returned as "1234.56".
        l.kwota = db.f("kwota").replace(",",".");
        l.pozostaloDoSplacenia = db.f("kapital_pozostalo");
        l.zaplacono = db.f("zaplacono");
        l.idFirma = db.f("id_firma");
        l.wersja = db.f("wersja");
        l.status = db.f("status");
        l.guid = db.f("guid");
        l.kwotaNastepnejRaty = db.f("kwota_nastepnej_raty");
        l.rataDoZaplatyJSON = db.f("rata_do_zaplaty_json");
        l.skladoweOdroczeniaJSON = db.f("skladowe_odroczenia_json");
        l.przedmiotLeasinguJSON = db.f("przedmiot_leasingu_json");
        l.rataLight = db.fDouble("rata_light");
        // Stored as an integer flag where 1 gives true and any other value gives false.
        // multipleUpdate writes "1" or "0" to match.
        l.mozliwaZmianaHarmonogramu = db.fInt("mozliwa_zmiana_harmonogramu") == 1;
        l.kwotaWykupuNetto = db.fDouble("kwota_wykupu_netto");
        l.kwotaWykupuNettoLight = db.fDouble("kwota_wykupu_netto_light");
        l.opis = db.f("opis");
        l.maxKwotaZamkniecia = db.fDouble("max_kwota_zamkniecia");
        l.minKwotaZamkniecia = db.fDouble("min_kwota_zamkniecia");
        l.metaJSON = db.f("meta");
        l.kosztyDoSplaceniaNetto = db.fDouble("koszty_do_splaty_netto");
        l.kapitalDoSplatyNetto = db.fDouble("kapital_do_splaty_netto");
        l.kosztyDoSplaceniaBrutto = db.fDouble("koszty_do_splaty_brutto");
        l.kapitalDoSplatyBrutto = db.fDouble("kapital_do_splaty_brutto");

        l.isFromDB = true;
        return l;
    }

    public static Boolean save(Leasing l) {
        DB db = new DB();
        ContentValues values = new ContentValues();
        values.put("id_produkt", l.idProdukt);
        values.put("kod_klienta", l.kodKlienta);
        values.put("numer_umowy", l.numerUmowy);
        values.put("data_udzielenia", l.dataUdzielenia);
        values.put("kwota", l.kwota);
        values.put("kapital_pozostalo", l.pozostaloDoSplacenia);
        values.put("zaplacono", l.zaplacono);
        values.put("id_firma", l.idFirma);
        values.put("wersja", l.wersja);
        values.put("status", l.status);
        values.put("guid", l.guid);
        values.put("kwota_nastepnej_raty", l.kwotaNastepnejRaty);
        values.put("rata_do_zaplaty_json", l.rataDoZaplatyJSON);
        values.put("skladowe_odroczenia_json", l.skladoweOdroczeniaJSON);
        values.put("przedmiot_leasingu_json", l.przedmiotLeasinguJSON);
        values.put("mozliwa_zmiana_harmonogramu", l.mozliwaZmianaHarmonogramu);
        values.put("kwota_wykupu_netto", l.kwotaWykupuNetto);
        values.put("kwota_wykupu_netto_light", l.kwotaWykupuNettoLight);
        values.put("opis", l.opis);
        values.put("max_kwota_zamkniecia", l.maxKwotaZamkniecia);
        values.put("min_kwota_zamkniecia", l.minKwotaZamkniecia);
        values.put("meta", l.metaJSON);
        values.put("koszty_do_splaty_netto", l.kosztyDoSplaceniaNetto);
        values.put("kapital_do_splaty_netto", l.kapitalDoSplatyNetto);
        values.put("koszty_do_splaty_brutto", l.kosztyDoSplaceniaBrutto);
        values.put("kapital_do_splaty_brutto", l.kapitalDoSplatyBrutto);

        // id_leasing is the WHERE key on update and is added as a column only on insert. The
        // result is whatever DB.update or DB.insert returns.
        if (l.isFromDB) {
            return db.update("leasing", values, "id_leasing = '" + escapeSql(l.idLeasing) + "'");
        } else {
            values.put("id_leasing", l.idLeasing);
            return db.insert("leasing", values) ;
        }
    }

    /**
     * Upserts a batch with INSERT OR REPLACE inside one transaction, reusing one compiled
     * statement. Bind indexes 1 to 28 follow the column list, so a new column needs both a
     * placeholder and a matching bind call.
     */
    public static void multipleUpdate(ArrayList<Leasing> collection) {
        DB db = new DB();
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO leasing " +
                "(id_leasing, id_produkt, kod_klienta, numer_umowy, data_udzielenia, " +
                "kwota, kapital_pozostalo, zaplacono, id_firma, wersja, status, guid, " +
                "kwota_nastepnej_raty, rata_do_zaplaty_json, skladowe_odroczenia_json, " +
                "przedmiot_leasingu_json,  rata_light, mozliwa_zmiana_harmonogramu, " +
                "kwota_wykupu_netto, kwota_wykupu_netto_light, opis, max_kwota_zamkniecia, " +
                "min_kwota_zamkniecia, meta, koszty_do_splaty_netto, kapital_do_splaty_netto, " +
                "koszty_do_splaty_brutto, kapital_do_splaty_brutto " +
                ") " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        db.beginTransaction();
        try {
            for (Leasing l : collection){
                // Bindings are cleared for each row so that no value from the previous Leasing
                // carries over.
                statement.clearBindings();
                // bindString rejects null, so each string field must be set. A single null throws,
                // skips setTransactionSuccessful, and endTransaction then rolls back the whole
                // batch.
                statement.bindString(1, l.idLeasing);
                statement.bindLong(2, l.idProdukt);
                statement.bindString(3, l.kodKlienta);
                statement.bindString(4, l.numerUmowy);
                statement.bindString(5, l.dataUdzielenia);
                statement.bindString(6, l.kwota);
                statement.bindString(7, l.pozostaloDoSplacenia);
                statement.bindString(8, l.zaplacono);
                statement.bindString(9, l.idFirma);
                statement.bindString(10, l.wersja);
                statement.bindString(11, l.status);
                statement.bindString(12, l.guid);
                statement.bindString(13, l.kwotaNastepnejRaty);
                statement.bindString(14, l.rataDoZaplatyJSON);
                statement.bindString(15, l.skladoweOdroczeniaJSON);
                statement.bindString(16, l.przedmiotLeasinguJSON);
                // A null rataLight is stored as an empty string instead. Otherwise its toString
                // text is stored, for example 12.5 becomes "12.5".
                statement.bindString(17, l.rataLight == null ? "" : l.rataLight.toString());
                statement.bindString(18, l.mozliwaZmianaHarmonogramu ? "1" : "0");
                statement.bindDouble(19, l.kwotaWykupuNetto);
                statement.bindDouble(20, l.kwotaWykupuNettoLight);
                statement.bindString(21, l.opis);
                statement.bindDouble(22, l.maxKwotaZamkniecia);
                statement.bindDouble(23, l.minKwotaZamkniecia);
                statement.bindString(24, l.metaJSON);
                statement.bindDouble(25, l.kosztyDoSplaceniaNetto);
                statement.bindDouble(26, l.kapitalDoSplatyNetto);
                statement.bindDouble(27, l.kosztyDoSplaceniaBrutto);
                statement.bindDouble(28, l.kapitalDoSplatyBrutto);
                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            // Commits only if setTransactionSuccessful was reached. The compiled statement is
            // closed in either case.
            db.endTransaction();
            statement.close();
        }
    }

    public static Boolean kill(Leasing l) {
        DB db = new DB();
        // Only rows loaded from the database are deleted. A Leasing built in memory returns false.
        if (l.isFromDB) {
            return db.delete("leasing", "id_leasing = '" + escapeSql(l.idLeasing) + "'");
        }
        return false;
    }

    /**
     * Returns every contract of the client in ascending data_udzielenia order, each marked
     * isFromDB. A client with no rows gets an empty list rather than an exception.
     */
    public static ArrayList<Leasing> getAllByKlient(Klient k) {
        ArrayList<Leasing> leasingList = new ArrayList<>();
        String sql = "SELECT * FROM leasing WHERE kod_klienta = '" + escapeSql(k.kod) + "' ";
        sql += "ORDER BY data_udzielenia";
        DB db = new DB();
        db.query(sql);
        while (db.nextRecord()) {
            Leasing l = setAllFromDB(db);
            leasingList.add(l);
        }
        return leasingList;
    }

    /**
     * Same query as getAllByKlient, but keeps only rows whose status equals Leasing.AKTYWNA.
     */
    public static ArrayList<Leasing> getAllActiveByKlient(Klient k) {
        ArrayList<Leasing> leasingList = new ArrayList<>();
        String sql = "SELECT * FROM leasing WHERE kod_klienta = '" + escapeSql(k.kod) + "' ";
        sql += "AND status = '";
        sql += Leasing.AKTYWNA + "' ";
        sql += "ORDER BY data_udzielenia";
        DB db = new DB();
        db.query(sql);
        while (db.nextRecord()) {
            Leasing l = setAllFromDB(db);
            leasingList.add(l);
        }
        return leasingList;
    }

    /**
     * Same query again, filtered to status Leasing.OFERTA.
     */
    public static ArrayList<Leasing> getAllOfferByKlient(Klient k) {
        ArrayList<Leasing> leasingList = new ArrayList<>();
        String sql = "SELECT * FROM leasing WHERE kod_klienta = '" + escapeSql(k.kod) + "' ";
        sql += "AND status = '";
        sql += Leasing.OFERTA + "' ";
        sql += "ORDER BY data_udzielenia";
        DB db = new DB();
        db.query(sql);
        while (db.nextRecord()) {
            Leasing l = setAllFromDB(db);
            leasingList.add(l);
        }
        return leasingList;
    }
}
