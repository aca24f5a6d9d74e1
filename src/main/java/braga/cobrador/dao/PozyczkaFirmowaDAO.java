/*
 * Keeps the local SQLite table pozyczka_firmowa in step with the server and reads its rows back as
 * PozyczkaFirmowa objects. synchronize asks for records newer than the highest stored wersja. It
 * turns each JSON entry into an object and hands the batch to multipleUpdate, which writes it in
 * one transaction with INSERT OR REPLACE. It then calls itself again until the server sends no
 * batch. Rows read back are built by setAllFromDB, which sets isFromDB so that kill can tell a
 * stored object from a new one. The static synchroProcess flag is the only shared state, and it
 * lets just one sync chain run at a time.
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
import braga.cobrador.model.Leasing;
import braga.cobrador.model.PozyczkaFirmowa;
import braga.cobrador.services.SynchronizeService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PozyczkaFirmowaDAO {

    /**
     * Set from the start of a synchronize request until its response or error handler finishes. A
     * second call made during that time returns at once instead of starting a parallel download.
     * Both handlers clear it on every exit path; if it stayed set, synchronize would never run
     * again in this process.
     */
    private static boolean synchroProcess = false;

    /**
     * All members are static, so no instances are made.
     */
    private PozyczkaFirmowaDAO() {

    }

    /**
     * A null id gives a fresh object that was not read from the database, ready to be filled from
     * JSON, as synchronize does. Any other id goes to the database and throws BrakDanychException
     * when no row matches.
     */
    static public PozyczkaFirmowa get(String p_id) {
        if (p_id != null) {
            return PozyczkaFirmowaDAO.retrive(p_id);
        } else {
            return new PozyczkaFirmowa();
        }
    }

    /**
     * Reads one row by primary key. The id is quoted with sqlEscapeString, so a quote inside it
     * cannot break the SQL text. Only the first matching row is used.
     */
    private static PozyczkaFirmowa retrive(String p_id) {
        DB db = new DB();
        db.query("SELECT * " +
                 "FROM pozyczka_firmowa " +
                 "WHERE id_pozyczka_firmowa = " + DatabaseUtils.sqlEscapeString(p_id) + " ");
        if (db.nextRecord()) {
            PozyczkaFirmowa l_pozyczkaFirmowa = PozyczkaFirmowaDAO.setAllFromDB(db);
            db.close();
            return l_pozyczkaFirmowa;
        } else {
            throw new BrakDanychException("CB:12101 Brak rekordu pożyczki firmowej o identyfikatorze: " + p_id);
        }
    }


    /**
     * Returns the highest stored wersja, which serves as the cursor for incremental sync. Over an
     * empty table max() still returns one row, holding NULL. When that comes back as null, the
     * fallback string parses to 0 in synchronize. The RuntimeException branch is taken only if the
     * query yields no row at all.
     */
    public static String getMaxPozyczkaFirmowaVersion() {
        DB db = new DB();
        db.query("SELECT max(wersja) max_wersja " +
                 "FROM pozyczka_firmowa ");
        if (db.nextRecord()) {
            String l_maxWersja = db.f("max_wersja");
            db.close();
            if (l_maxWersja != null) {
                return l_maxWersja;
            } else {
                return "00000000000000";
            }
        } else {
            throw new RuntimeException("CB:12102 Błąd synchronizacji tablicy pozyczka firmowa");
        }
    }


    public static void synchronize() {
        if (synchroProcess) {
            return;
        }
        synchroProcess = true;
        // wersja values must be digits that fit in a long. Otherwise parseLong throws
        // NumberFormatException here, outside the catch blocks of the handlers.
        Long l_version = Long.parseLong(getMaxPozyczkaFirmowaVersion());
        Log.d("CobradorLog", "PF: " + l_version);
        (new CobradorApiClient()).getPozyczkaFirmowaChanged(l_version, new HttpResponseHandler() {

            @Override
            public void handleResponse(String p_response) {
                try {
                    JSONObject l_pozyczkaFirmowaJSON = new JSONObject(p_response);

                    // The server's pozostalo count goes to SynchronizeService's company-loan stats
                    // before the batch is processed. A missing key throws JSONException and lands
                    // in the catch below.
                    SynchronizeService.updateCompanyLoansSyncStats(l_pozyczkaFirmowaJSON.getInt("pozostalo"));

                    // isNull is true both for an absent key and for a JSON null. Either one ends
                    // the chain; otherwise the batch is stored and another round is requested.
                    if (!l_pozyczkaFirmowaJSON.isNull("pozyczka")) {
                        ArrayList<PozyczkaFirmowa> l_pozyczkaLista = new ArrayList<PozyczkaFirmowa>();
                        JSONArray l_pozyczkaFimowaArrayJSON = l_pozyczkaFirmowaJSON.getJSONArray("pozyczka");
                        for (int i = 0; i < l_pozyczkaFimowaArrayJSON.length(); i++) {
                            JSONObject l_pozyczkaObj = l_pozyczkaFimowaArrayJSON.getJSONObject(i);
                            // The id is set explicitly because it is the key bound first in
                            // multipleUpdate, and getString throws if the entry lacks it.
                            PozyczkaFirmowa l_pozyczkaFirmowa = PozyczkaFirmowaDAO.get(null);
                            l_pozyczkaFirmowa.idPozyczkaFirmowa = l_pozyczkaObj.getString("idPozyczkaFirmowa");

                            l_pozyczkaFirmowa.updateFromJSON(l_pozyczkaObj);
                            l_pozyczkaLista.add(l_pozyczkaFirmowa);
                        }
                        // The whole batch is committed before the next request. The max wersja
                        // read by the following synchronize call then includes these rows, so the
                        // server is asked only for later changes.
                        PozyczkaFirmowaDAO.multipleUpdate(l_pozyczkaLista);
                        // The flag must be cleared before recursing. Otherwise the guard at the
                        // top of synchronize would make the recursive call return at once and the
                        // chain would stop after one batch.
                        synchroProcess = false;
                        synchronize();
                    } else {

                        // Reports 0 to the stats when the chain ends, because this branch never
                        // reads a new count.
                        SynchronizeService.updateCompanyLoansSyncStats(0);

                        synchroProcess = false;
                    }

                } catch (Throwable l_t) {

                    // Any failure in parsing or writing clears the flag so that a later call can
                    // retry. The failure is sent to telemetry and the user sees a toast. A
                    // multipleUpdate that fails part way is rolled back by its transaction, so no
                    // half-written batch remains.
                    synchroProcess = false;

                    Telemetry.telemetryException("CompanyLoansOfflineSync", l_t);
                    SynchronizeService.sendToast("CB:12101 Brak połączenia z Internetem");
                }
            }

            @Override
            public void handleError(int p_statusCode) {

                // HTTP error path: clear the flag so the next synchronize can start, then notify
                // the user.
                synchroProcess = false;

                SynchronizeService.sendToast("CB:11102 Brak połączenia z Internetem");
            }

        });
    }

    /**
     * Maps the current cursor row to a new object, so the column names here must match the table.
     * kwota has commas turned into dots, for example "1234,50" becomes "1234.50", so it always
     * uses a dot as the decimal separator. isFromDB = true marks the object as stored.
     */
    private static PozyczkaFirmowa setAllFromDB(DB p_pozyczkaDB) {
        PozyczkaFirmowa l_pozyczkaFirmowa = new PozyczkaFirmowa();

        l_pozyczkaFirmowa.idPozyczkaFirmowa = p_pozyczkaDB.f("id_pozyczka_firmowa");
        l_pozyczkaFirmowa.idProdukt = p_pozyczkaDB.fInt("id_produkt");
        l_pozyczkaFirmowa.kodKlienta = p_pozyczkaDB.f("kod_klienta");
        l_pozyczkaFirmowa.numerUmowy = p_pozyczkaDB.f("numer_umowy");
        l_pozyczkaFirmowa.dataUdzielenia = p_pozyczkaDB.f("data_udzielenia");
        l_pozyczkaFirmowa.kwota = p_pozyczkaDB.f("kwota").replace(",", ".");
        l_pozyczkaFirmowa.pozostaloDoSplacenia = p_pozyczkaDB.f("kapital_pozostalo");
        l_pozyczkaFirmowa.zaplacono = p_pozyczkaDB.f("zaplacono");
        l_pozyczkaFirmowa.idFirma = p_pozyczkaDB.f("id_firma");
        l_pozyczkaFirmowa.wersja = p_pozyczkaDB.f("wersja");
        l_pozyczkaFirmowa.status = p_pozyczkaDB.f("status");
        l_pozyczkaFirmowa.guid = p_pozyczkaDB.f("guid");
        l_pozyczkaFirmowa.kwotaNastepnejRaty = p_pozyczkaDB.f("kwota_nastepnej_raty");
        l_pozyczkaFirmowa.rataDoZaplatyJSON = p_pozyczkaDB.f("rata_do_zaplaty_json");
        l_pozyczkaFirmowa.skladoweOdroczeniaJSON = p_pozyczkaDB.f("skladowe_odroczenia_json");
        l_pozyczkaFirmowa.przedmiotPrzewlaszczeniaJSON = p_pozyczkaDB.f("przedmiot_przewlaszczenia_json");

        l_pozyczkaFirmowa.rataLight = p_pozyczkaDB.fDouble("rata_light");
        // Stored as an integer. Only exactly 1 reads as true, so 0 or any other value, such as 2,
        // reads as false.
        l_pozyczkaFirmowa.mozliwaZmianaHarmonogramu = (p_pozyczkaDB.fInt("mozliwa_zmiana_harmonogramu")==1);

        l_pozyczkaFirmowa.kwotaWykupuNetto = p_pozyczkaDB.fDouble("kwota_wykupu_netto");
        l_pozyczkaFirmowa.kwotaWykupuNettoLight = p_pozyczkaDB.fDouble("kwota_wykupu_netto_light");
        l_pozyczkaFirmowa.opis = p_pozyczkaDB.f("opis");
        l_pozyczkaFirmowa.maxKwotaZamkniecia = p_pozyczkaDB.fDouble("max_kwota_zamkniecia");
        l_pozyczkaFirmowa.minKwotaZamkniecia = p_pozyczkaDB.fDouble("min_kwota_zamkniecia");
        l_pozyczkaFirmowa.metaJSON = p_pozyczkaDB.f("meta");

        l_pozyczkaFirmowa.kosztyDoSplaceniaNetto = p_pozyczkaDB.fDouble("koszty_do_splaty_netto");
        l_pozyczkaFirmowa.kapitalDoSplatyNetto = p_pozyczkaDB.fDouble("kapital_do_splaty_netto");
        l_pozyczkaFirmowa.kosztyDoSplaceniaBrutto = p_pozyczkaDB.fDouble("koszty_do_splaty_brutto");
        l_pozyczkaFirmowa.kapitalDoSplatyBrutto = p_pozyczkaDB.fDouble("kapital_do_splaty_brutto");
        l_pozyczkaFirmowa.isFromDB = true;

        return l_pozyczkaFirmowa;
    }





    /**
     * Writes a Leasing's fields into the pozyczka_firmowa columns. If isFromDB is set it runs an
     * UPDATE keyed by idLeasing. Otherwise it runs an INSERT with idLeasing put in as
     * id_pozyczka_firmowa. The Boolean returned is whatever DB.update or DB.insert returns.
     */
    public static Boolean save(Leasing p_leasing) {
        DB l_db = new DB();
        ContentValues l_keyValue = new ContentValues();
        l_keyValue.put("id_produkt", p_leasing.idProdukt);
        l_keyValue.put("kod_klienta", p_leasing.kodKlienta);
        l_keyValue.put("numer_umowy", p_leasing.numerUmowy);
        l_keyValue.put("data_udzielenia", p_leasing.dataUdzielenia);
        l_keyValue.put("kwota", p_leasing.kwota);
        l_keyValue.put("kapital_pozostalo", p_leasing.pozostaloDoSplacenia);
        l_keyValue.put("zaplacono", p_leasing.zaplacono);
        l_keyValue.put("id_firma", p_leasing.idFirma);
        l_keyValue.put("wersja", p_leasing.wersja);
        l_keyValue.put("status", p_leasing.status);
        l_keyValue.put("guid", p_leasing.guid);
        l_keyValue.put("kwota_nastepnej_raty", p_leasing.kwotaNastepnejRaty);
        l_keyValue.put("rata_do_zaplaty_json", p_leasing.rataDoZaplatyJSON);
        l_keyValue.put("skladowe_odroczenia_json", p_leasing.skladoweOdroczeniaJSON);
        l_keyValue.put("przedmiot_przewlaszczenia_json", p_leasing.przedmiotLeasinguJSON);

        l_keyValue.put("mozliwa_zmiana_harmonogramu", p_leasing.mozliwaZmianaHarmonogramu);
        l_keyValue.put("kwota_wykupu_netto", p_leasing.kwotaWykupuNetto);
        l_keyValue.put("kwota_wykupu_netto_light", p_leasing.kwotaWykupuNettoLight);

        l_keyValue.put("opis", p_leasing.opis);
        l_keyValue.put("max_kwota_zamkniecia", p_leasing.maxKwotaZamkniecia);
        l_keyValue.put("min_kwota_zamkniecia", p_leasing.minKwotaZamkniecia);
        l_keyValue.put("meta", p_leasing.metaJSON);

        l_keyValue.put("koszty_do_splaty_netto", p_leasing.kosztyDoSplaceniaNetto);
        l_keyValue.put("kapital_do_splaty_netto", p_leasing.kapitalDoSplatyNetto);
        l_keyValue.put("koszty_do_splaty_brutto", p_leasing.kosztyDoSplaceniaBrutto);
        l_keyValue.put("kapital_do_splaty_brutto", p_leasing.kapitalDoSplatyBrutto);

        if (p_leasing.isFromDB) {
            return l_db.update ( "pozyczka_firmowa", l_keyValue, "id_pozyczka_firmowa = " + DatabaseUtils.sqlEscapeString(p_leasing.idLeasing));
        } else {
            l_keyValue.put("id_pozyczka_firmowa", p_leasing.idLeasing);
            return l_db.insert("pozyczka_firmowa", l_keyValue);
        }
    }


    /**
     * Upserts a batch. INSERT OR REPLACE swaps out a conflicting row instead of failing, so a
     * record sent again by the server overwrites the old copy. The statement is compiled once and
     * reused for each row. The loop runs in one transaction that commits only if every execute
     * succeeds. The finally block ends the transaction, rolling it back on an exception, and
     * releases the statement. An empty list commits an empty transaction.
     */
    public static void multipleUpdate(ArrayList<PozyczkaFirmowa> p_pozyczki) {

        DB l_db = new DB();

        // The 28 columns listed here must stay in the same order as bind indexes 1 to 28 below.
        // Adding a column means adding a placeholder and a bind at the matching position.
        SQLiteStatement l_insertStatement = l_db.compileStatement(

                "INSERT OR REPLACE " +
                "INTO pozyczka_firmowa (id_pozyczka_firmowa, " +
                "                       id_produkt, " +
                "                       kod_klienta, " +
                "                       numer_umowy, " +
                "                       data_udzielenia, " +
                "                       kwota, " +
                "                       kapital_pozostalo, " +
                "                       zaplacono, " +
                "                       id_firma, " +
                "                       wersja, " +
                "                       status, " +
                "                       guid, " +
                "                       kwota_nastepnej_raty, " +
                "                       rata_do_zaplaty_json, " +
                "                       skladowe_odroczenia_json, " +
                "                       przedmiot_przewlaszczenia_json, " +

                "                       rata_light, " +
                "                       mozliwa_zmiana_harmonogramu, " +
                "                       kwota_wykupu_netto, " +
                "                       kwota_wykupu_netto_light, " +
                "                       opis, " +
                "                       max_kwota_zamkniecia, " +
                "                       min_kwota_zamkniecia, " +
                "                       meta, " +

                "                       koszty_do_splaty_netto, " +
                "                       kapital_do_splaty_netto, " +
                "                       koszty_do_splaty_brutto, " +
                "                       kapital_do_splaty_brutto " +

                "                       ) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
        );

        l_db.beginTransaction();
        try {
            for(PozyczkaFirmowa l_pozyczkaFirmowa : p_pozyczki){
                // Resets every parameter, so no value from the previous row carries over into this
                // one.
                l_insertStatement.clearBindings();
                l_insertStatement.bindString(1, l_pozyczkaFirmowa.idPozyczkaFirmowa);
                l_insertStatement.bindLong(2, l_pozyczkaFirmowa.idProdukt);
                l_insertStatement.bindString(3, l_pozyczkaFirmowa.kodKlienta);
                l_insertStatement.bindString(4, l_pozyczkaFirmowa.numerUmowy);
                l_insertStatement.bindString(5, l_pozyczkaFirmowa.dataUdzielenia);
                l_insertStatement.bindString(6, l_pozyczkaFirmowa.kwota);
                l_insertStatement.bindString(7, l_pozyczkaFirmowa.pozostaloDoSplacenia);
                l_insertStatement.bindString(8, l_pozyczkaFirmowa.zaplacono);
                l_insertStatement.bindString(9, l_pozyczkaFirmowa.idFirma);
                l_insertStatement.bindString(10, l_pozyczkaFirmowa.wersja);
                l_insertStatement.bindString(11, l_pozyczkaFirmowa.status);
                l_insertStatement.bindString(12, l_pozyczkaFirmowa.guid);
                l_insertStatement.bindString(13, l_pozyczkaFirmowa.kwotaNastepnejRaty);
                l_insertStatement.bindString(14, l_pozyczkaFirmowa.rataDoZaplatyJSON);
                l_insertStatement.bindString(15, l_pozyczkaFirmowa.skladoweOdroczeniaJSON);
                l_insertStatement.bindString(16, l_pozyczkaFirmowa.przedmiotPrzewlaszczeniaJSON);

                // A null rataLight is stored as an empty string. Otherwise its Double text form is
                // stored, for example 150.0 becomes "150.0".
                l_insertStatement.bindString(17, l_pozyczkaFirmowa.rataLight==null ? "" : l_pozyczkaFirmowa.rataLight.toString());
                // Written as "1" or "0", which matches the ==1 test in setAllFromDB.
                l_insertStatement.bindString(18, l_pozyczkaFirmowa.mozliwaZmianaHarmonogramu ? "1" : "0");
                // The Double fields bound with bindDouble are unboxed, so each must be non-null or
                // a NullPointerException aborts the whole batch.
                l_insertStatement.bindDouble(19, l_pozyczkaFirmowa.kwotaWykupuNetto);
                l_insertStatement.bindDouble(20, l_pozyczkaFirmowa.kwotaWykupuNettoLight);
                l_insertStatement.bindString(21, l_pozyczkaFirmowa.opis);
                l_insertStatement.bindDouble(22, l_pozyczkaFirmowa.maxKwotaZamkniecia);
                l_insertStatement.bindDouble(23, l_pozyczkaFirmowa.minKwotaZamkniecia);
                l_insertStatement.bindString(24, l_pozyczkaFirmowa.metaJSON);

                l_insertStatement.bindDouble(25, l_pozyczkaFirmowa.kosztyDoSplaceniaNetto);
                l_insertStatement.bindDouble(26, l_pozyczkaFirmowa.kapitalDoSplatyNetto);
                l_insertStatement.bindDouble(27, l_pozyczkaFirmowa.kosztyDoSplaceniaBrutto);
                l_insertStatement.bindDouble(28, l_pozyczkaFirmowa.kapitalDoSplatyBrutto);

                l_insertStatement.execute();
            }
            l_db.setTransactionSuccessful();
        } finally {
            l_db.endTransaction();
            l_insertStatement.close();
        }
    }


    /**
     * Deletes by id only for an object loaded from the database. An object never stored returns
     * false without touching the table.
     */
    public static Boolean kill(PozyczkaFirmowa p_pozyczkaFirmowa) {
        DB l_db = new DB();

        if (p_pozyczkaFirmowa.isFromDB) {
            return l_db.delete( "pozyczka_firmowa", "id_pozyczka_firmowa = " + DatabaseUtils.sqlEscapeString(p_pozyczkaFirmowa.idPozyczkaFirmowa));
        } else {
            return false;
        }
    }


    /**
     * Returns every loan of the client, ordered by data_udzielenia compared as stored text. No
     * matching rows gives an empty list, not null.
     */
    static public ArrayList<PozyczkaFirmowa> getAllByKlient(Klient p_klient) {
        ArrayList<PozyczkaFirmowa> l_pozyczkaLista = new ArrayList<PozyczkaFirmowa>();

        String l_query = "SELECT * " +
                         "FROM pozyczka_firmowa " +
                         "WHERE kod_klienta = " + DatabaseUtils.sqlEscapeString(p_klient.kod) + " ";
        l_query += "ORDER BY data_udzielenia";

        DB db = new DB();
        db.query(l_query);

        while (db.nextRecord()) {
            PozyczkaFirmowa pozyczkaFirmowa = PozyczkaFirmowaDAO.setAllFromDB(db);
            l_pozyczkaLista.add(pozyczkaFirmowa);
        }
        return l_pozyczkaLista;
    }


    static public ArrayList<PozyczkaFirmowa> getAllActiveByKlient(Klient p_klient) {
        ArrayList<PozyczkaFirmowa> l_pozyczkaLista = new ArrayList<PozyczkaFirmowa>();

        String l_query = "SELECT * " +
                         "FROM pozyczka_firmowa " +
                         "WHERE kod_klienta = " + DatabaseUtils.sqlEscapeString(p_klient.kod) + " ";
        // The status constant is pasted between quotes without escaping, so it must not contain a
        // quote character.
        l_query += "AND status = '" + PozyczkaFirmowa.AKTYWNA + "' ";
        l_query += "ORDER BY data_udzielenia";


        DB db = new DB();
        db.query(l_query);

        while (db.nextRecord()) {
            PozyczkaFirmowa pozyczkaFirmowa = PozyczkaFirmowaDAO.setAllFromDB(db);
            l_pozyczkaLista.add(pozyczkaFirmowa);
        }
        return l_pozyczkaLista;
    }

    /**
     * Same query as getAllActiveByKlient, but it keeps rows whose status equals OFERTA.
     */
    static public ArrayList<PozyczkaFirmowa> getAllOfferByKlient(Klient p_klient) {
        ArrayList<PozyczkaFirmowa> l_pozyczkaLista = new ArrayList<PozyczkaFirmowa>();

        String l_query = "SELECT * " +
                         "FROM pozyczka_firmowa " +
                         "WHERE kod_klienta = " + DatabaseUtils.sqlEscapeString(p_klient.kod) + " ";
        l_query += "AND status = '" + PozyczkaFirmowa.OFERTA + "' ";
        l_query += "ORDER BY data_udzielenia";


        DB db = new DB();
        db.query(l_query);

        while (db.nextRecord()) {
            PozyczkaFirmowa pozyczkaFirmowa = PozyczkaFirmowaDAO.setAllFromDB(db);
            l_pozyczkaLista.add(pozyczkaFirmowa);
        }
        return l_pozyczkaLista;
    }

}
