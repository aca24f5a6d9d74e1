/*
 * Keeps debt records in the local SQLite table wierzytelnosc in step with the server and serves
 * them to callers. synchronize reads the highest stored wersja and asks the API for newer records.
 * It turns each JSON item into a Wierzytelnosc, plus a Pozyczka when one is embedded, and writes
 * them in batches through multipleUpdate. It then calls itself again until the response has no
 * wierzytelnosc array. A static synchroProcess flag makes a second call return at once while a run
 * is in progress, and each branch of both callbacks clears it. Rows read back through setAllFromDB
 * are marked isFromDB, and save and kill use that mark to pick update or insert, or to refuse a
 * delete.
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
import braga.cobrador.model.Wierzytelnosc;
import braga.cobrador.services.SynchronizeService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data access object wierzytelności.
 * 
 */
public class WierzytelnoscDAO {

    /**
     * Znacznik trwania procesu synchronizacji
     */
    private static boolean synchroProcess = false;

    /**
     * Wywybranie rekordu wierzytelności po identyfikatorze.
     * 
     * @param idWierzytelnosc identyfikator wierzytelności
     * @return
     */
    public static Wierzytelnosc get(String idWierzytelnosc) {
        // A non-null id loads the stored row and throws if none exists; null gives a fresh object
        // that this method does not mark isFromDB, which synchronize then fills from JSON.
        if (idWierzytelnosc != null) {
            return retrive(idWierzytelnosc);
        } else {
            return new Wierzytelnosc();
        }
    }

    /**
     * Wywybranie rekordu wierzytelności po identyfikatorze.
     * 
     * @param idWierzytelnosc identyfikator wierzytelności
     * @return
     */
    private static Wierzytelnosc retrive(String idWierzytelnosc) {
        DB db = new DB();
        // Wierzytelnosc
        db.query("SELECT * FROM wierzytelnosc WHERE id_wierzytelnosc = "
                        + DatabaseUtils.sqlEscapeString(idWierzytelnosc) + " ");
        // Only the first matching row is read; no match raises BrakDanychException carrying the
        // requested id.
        if (!db.nextRecord()) {
            throw new BrakDanychException(
                            "CB:10901 Brak rekordu pozyczki o identyfikatorze: "
                                            + idWierzytelnosc);
        }

        // Columns are read from the current cursor row, so nextRecord must have returned true
        // before this call.
        Wierzytelnosc wierzytelnosc = setAllFromDB(db);
        db.close();

        return wierzytelnosc;
    }

    /**
     * Wypelnienie obiektu wierzytelności danymi z bazy danych.
     * 
     * @param db
     * @return
     */
    private static Wierzytelnosc setAllFromDB(DB db) {
        Wierzytelnosc wierzytelnosc = new Wierzytelnosc();
        wierzytelnosc.idWierzytelnosc = db
                        .f("id_wierzytelnosc");
        wierzytelnosc.kodKlienta = db.f("kod_klienta");
        // The stored amount may use a decimal comma, so "12,50" becomes "12.50"; the other money
        // columns are copied as stored.
        wierzytelnosc.kwota = db.f("kwota").replace(",", ".");
        wierzytelnosc.idPozyczka = db.f("id_pozyczka");
        wierzytelnosc.status = db.f("status");
        wierzytelnosc.dataPowstania = db.f("data_powstania");
        wierzytelnosc.numerUmowy = db.f("numer_umowy");
        wierzytelnosc.idFirma = db.f("id_firma");
        wierzytelnosc.wersja = db.f("wersja");
        wierzytelnosc.guid = db.f("guid");
        // The flag is true only when the column holds exactly 1; 0 or any other number gives
        // false, matching the 1/0 written by multipleUpdate and save.
        wierzytelnosc.moznaOdnawiac = db.fInt("mozna_odnawiac")
                        .equals(1);
        wierzytelnosc.kwotaNastepnejRaty = db
                        .f("kwota_nastepnej_raty");
        wierzytelnosc.kapitalPozostalo = db.f("kapital_pozostalo");
        wierzytelnosc.kosztyOdnowienia = db.f("koszty_odnowienia");
        wierzytelnosc.meta = db.f("meta");
        wierzytelnosc.maksymalneKosztyOdnowienia = db
                        .f("maksymalne_koszty_odnowienia");
        wierzytelnosc.kapitalPozyczkiOdnawianej = db
                        .f("kapital_odnawianej");

        // Marks the object as an existing row, so save updates it instead of inserting and kill is
        // allowed to delete it.
        wierzytelnosc.isFromDB = true;
        return wierzytelnosc;
    }

    /**
     * Wielorazowe zapisanie nowych wartosci dla wierzytelności, poprzez
     * przekazanie zupełnie nowych obiektow, które maja zastapic stare
     * 
     * @param wierzytelnoscArrayList kolekcja nowych obiektow wierzytelności
     */
    public static void multipleUpdate(ArrayList<Wierzytelnosc> wierzytelnoscArrayList) {
        // Preparowanie obiektu bazodanowego
        DB db = new DB();
        // If a row conflicts on a unique or primary key of the table, it is replaced instead of
        // the insert failing. The column order here fixes the bind indexes 1 to 17 below.
        String sqlInsert = ""
                        + "INSERT OR REPLACE INTO wierzytelnosc "
                        + "(id_wierzytelnosc, kod_klienta, kwota, id_pozyczka, "
                        + "status, data_powstania, numer_umowy, id_firma, wersja, "
                        + "guid, mozna_odnawiac, kwota_nastepnej_raty, "
                        + "kapital_pozostalo, koszty_odnowienia, meta, "
                        + "maksymalne_koszty_odnowienia, kapital_odnawianej) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                        + "?, ?, ?, ?, ?, ?, ?)";

        // Compiled once and reused for every item; clearBindings resets the previous item's values
        // before each new bind.
        SQLiteStatement sqlInsertStatement = db.compileStatement(sqlInsert);

        // dodawanie danych
        db.beginTransaction();
        // All rows go into one transaction. Android's bindString rejects null, so a null string
        // field, or any failing execute, throws before setTransactionSuccessful and rolls back the
        // whole batch.
        try {
            for (Wierzytelnosc realObject : wierzytelnoscArrayList) {
                sqlInsertStatement.clearBindings();
                sqlInsertStatement.bindString(1, realObject.idWierzytelnosc);
                sqlInsertStatement.bindString(2, realObject.kodKlienta);
                // Normalised the same way as on read, so an incoming "7,5" is stored as "7.5".
                sqlInsertStatement.bindString(3, realObject.kwota.replace(",", "."));
                sqlInsertStatement.bindString(4, realObject.idPozyczka);
                sqlInsertStatement.bindString(5, realObject.status);
                sqlInsertStatement.bindString(6, realObject.dataPowstania);
                sqlInsertStatement.bindString(7, realObject.numerUmowy);
                sqlInsertStatement.bindString(8, realObject.idFirma);
                sqlInsertStatement.bindString(9, realObject.wersja);
                sqlInsertStatement.bindString(10, realObject.guid);
                // Stored as 1 or 0 because setAllFromDB tests the column with equals(1).
                sqlInsertStatement.bindLong(11, realObject.moznaOdnawiac ? 1 : 0);
                sqlInsertStatement.bindString(12, realObject.kwotaNastepnejRaty);
                sqlInsertStatement.bindString(13, realObject.kapitalPozostalo);
                sqlInsertStatement.bindString(14, realObject.kosztyOdnowienia);
                sqlInsertStatement.bindString(15, realObject.meta);
                sqlInsertStatement.bindString(16,
                                realObject.maksymalneKosztyOdnowienia);
                sqlInsertStatement.bindString(17,
                                realObject.kapitalPozyczkiOdnawianej);
                sqlInsertStatement.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran, otherwise it rolls
            // back. The statement is closed on both paths.
            db.endTransaction();
            sqlInsertStatement.close();
        }
    }

    /**
     * Pobranie maksymalnej wersji danych wierzytelnosci.
     * 
     * @return string Maksymalna wersja danych wierzytelnosci
     */
    public static String getMaxWierzytelnoscVersion() {
        DB db = new DB();
        // An aggregate with no GROUP BY yields one row even on an empty table, where max(wersja)
        // is NULL.
        db.query("SELECT max(wersja) max_wersja " + "FROM wierzytelnosc ");
        if (!db.nextRecord())
            throw new RuntimeException(
                            "CB:10902 Błąd synchronizacji tablicy wierzytelnosc");
        String versionString = db.f("max_wersja");
        db.close();

        // An empty table gives the fourteen-zero string, which synchronize parses to 0 as its
        // starting version.
        if (versionString == null) {
            return "00000000000000";
        } else {
            return versionString;
        }
    }

    /**
     * Metoda dla synchronizacji zew. danych dla wierzytelności.
     */
    public static void synchronize() {
        // A run already in progress makes this call a no-op. The flag is cleared only inside the
        // response and error callbacks.
        if (synchroProcess) {
            return;
        }
        synchroProcess = true;

        // The stored maximum must parse as a long; a non-numeric value throws
        // NumberFormatException here, before any request is sent.
        Long maxVersion = Long.parseLong(WierzytelnoscDAO
                        .getMaxWierzytelnoscVersion());
        Log.d("CobradorLog", "W: " + maxVersion);
        CobradorApiClient synchroClient = new CobradorApiClient();

        // The server is asked for records newer than maxVersion, and the handler receives the raw
        // response text or an error code.
        synchroClient.getDeptsChanged(maxVersion, new HttpResponseHandler() {

            @Override
            public void handleResponse(String responseStr) {
                try {

                    JSONObject response = new JSONObject(responseStr);
                    // The server's remaining count is passed to the sync statistics before the
                    // batch is stored. A missing key throws JSONException, which the catch below
                    // handles.
                    SynchronizeService.updateWierzytelnosciSyncStats(response
                                    .getInt("pozostalo"));

                    // isNull is true both when the key is absent and when it is JSON null; either
                    // case ends the recursion.
                    if (!response.isNull("wierzytelnosc")) {
                        ArrayList<Wierzytelnosc> wierzytelnoscArray = new ArrayList<Wierzytelnosc>();
                        ArrayList<Pozyczka> pozyczkaArray = new ArrayList<Pozyczka>();
                        Wierzytelnosc wierzytelnosc;
                        Pozyczka pozyczka;
                        JSONArray jsonArray = response
                                        .getJSONArray("wierzytelnosc");
                        JSONObject jsonObjectItem;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObjectItem = jsonArray.getJSONObject(i);

                            // The id is set from the JSON before updateFromJSON fills the
                            // remaining fields.
                            wierzytelnosc = WierzytelnoscDAO
                                            .get(null);
                            wierzytelnosc.idWierzytelnosc = jsonObjectItem
                                            .getString("idWierzytelnosc");
                            wierzytelnosc.updateFromJSON(jsonObjectItem);
                            wierzytelnoscArray.add(wierzytelnosc);

                            // Only items whose pozyczka is non-null after updateFromJSON produce a
                            // loan record, so pozyczkaArray can be shorter than wierzytelnoscArray
                            // or empty.
                            if (wierzytelnosc.pozyczka != null) {
                                pozyczka = PozyczkaDAO.get(null);
                                pozyczka.updateFromJSON(wierzytelnosc.pozyczka);
                                pozyczkaArray.add(pozyczka);
                            }
                        }
                        // Debts are written before loans, as two separate batches. A failure in
                        // the loan batch leaves the debt batch already committed.
                        WierzytelnoscDAO.multipleUpdate(wierzytelnoscArray);
                        if (pozyczkaArray.size() > 0) {
                            PozyczkaDAO.multipleUpdate(pozyczkaArray);
                        }

                        // Rekurencyjnie powtorz proces, bo widocznie...
                        // ...pojawilo sa tez inne wersje
                        synchroProcess = false;
                        // The flag must be cleared first, or this call would hit the guard and
                        // return. The next round reads the new maximum: stored max 100 and a batch
                        // up to 150 makes the next request start from 150.
                        WierzytelnoscDAO.synchronize();

                    } else {
                        // Nie ma danych zwiazanych z wierzytelnosciami
                        SynchronizeService.updateWierzytelnosciSyncStats(0);
                        // Dzialalnosc synchronizujaca
                        synchroProcess = false;
                    }

                } catch (Throwable caught) {
                    // Dzialalnosc synchronizujaca
                    synchroProcess = false;
                    // Any failure in parsing or storing is reported to telemetry and shown as a
                    // toast. Batches committed before the failure stay in the table.
                    Telemetry.telemetryException(
                                    "WierzytelnoscOfflineSync", caught);
                    SynchronizeService.sendToast("CB:10903 Brak połączenia z Internetem");
                    caught.printStackTrace();
                }
            }

            @Override
            public void handleError(int errorCode) {
                // Dzialalnosc synchronizujaca
                synchroProcess = false;
                // The error code is not shown in the toast; the flag is cleared so a later call
                // can start a new run.
                SynchronizeService.sendToast("CB:10904 Brak połączenia z Internetem");
            }
        });
    }

    /**
     * Zapisanie kolejno dynamicznie budowanych obiektów wierzytelności.
     * 
     * @return Boolean TRUE powodzenie, FALSE niepowodzenie
     */
    public static Boolean save(Wierzytelnosc wierzytelnosc) {
        // Builds one row from the object's fields and writes it through the DB helper, whose
        // boolean result is returned.
        DB db = new DB();
        ContentValues values = new ContentValues();

        values.put("kod_klienta", wierzytelnosc.kodKlienta);
        values.put("kwota", wierzytelnosc.kwota);
        values.put("id_pozyczka", wierzytelnosc.idPozyczka);
        values.put("id_firma", wierzytelnosc.idFirma);
        values.put("status", wierzytelnosc.status);
        values.put("data_powstania", wierzytelnosc.dataPowstania);
        values.put("numer_umowy", wierzytelnosc.numerUmowy);
        values.put("wersja", wierzytelnosc.wersja);
        values.put("guid", wierzytelnosc.guid);
        // Written as 1/0 so that setAllFromDB's equals(1) test reads it back correctly.
        values.put("mozna_odnawiac",
                        (wierzytelnosc.moznaOdnawiac ? 1
                                        : 0));
        values.put("kwota_nastepnej_raty", wierzytelnosc.kwotaNastepnejRaty);
        values.put("kapital_pozostalo", wierzytelnosc.kapitalPozostalo);
        values.put("koszty_odnowienia", wierzytelnosc.kosztyOdnowienia);
        values.put("meta", wierzytelnosc.meta);
        values.put("maksymalne_koszty_odnowienia",
                        wierzytelnosc.maksymalneKosztyOdnowienia);
        values.put("kapital_odnawianej", wierzytelnosc.kapitalPozyczkiOdnawianej);

        // isFromDB picks the statement: loaded objects update by id, others are inserted with
        // their own id.
        if (wierzytelnosc.isFromDB) {
            return db.update("wierzytelnosc", values,
                            "id_wierzytelnosc = " + DatabaseUtils.sqlEscapeString(
                                            String.valueOf(wierzytelnosc.idWierzytelnosc)));
        } else {
            // The id column is set only for inserts, so an update never changes the key.
            values.put("id_wierzytelnosc", wierzytelnosc
                            .idWierzytelnosc);
            return db.insert("wierzytelnosc", values);
        }
    }

    /**
     * Usuwanie wierzytelności
     * 
     * @return boolean TRUE powodzenie, FALSE niepowodzenie
     */
    public static Boolean kill(Wierzytelnosc wierzytelnosc) {
        DB db = new DB();

        // An object that was never loaded is not deleted; false is returned without touching the
        // table.
        if (wierzytelnosc.isFromDB) {
            return db.delete("wierzytelnosc",
                            "id_wierzytelnosc = " + DatabaseUtils.sqlEscapeString(
                                            String.valueOf(wierzytelnosc.idWierzytelnosc)));
        } else {
            return false;
        }
    }

    /**
     * Pobranie wierzytelności danego klienta, które są aktywne.
     * 
     * @param klient klient
     * @return ArrayList<Wierzytelnosc> lista aktywnych wierzytelności danego
     *         klienta
     */
    public static ArrayList<Wierzytelnosc> getAllActiveByKlient(Klient klient) {
        ArrayList<Wierzytelnosc> wierzytelnoscList = new ArrayList<Wierzytelnosc>();
        String query = "";

        // The client code is quoted with sqlEscapeString; String.valueOf also accepts a non-String
        // kod.
        query += "SELECT * FROM wierzytelnosc WHERE kod_klienta = "
                        + DatabaseUtils.sqlEscapeString(String.valueOf(klient.kod)) + " ";

        // Dodanie warunku dot. stosowalności
        query += "AND status = '" + Wierzytelnosc.AKTYWNA + "' ";

        // Oldest records come first, by ascending data_powstania.
        query += "ORDER BY data_powstania ";

        DB db = new DB();
        db.query(query);
        // Each row is mapped through setAllFromDB; no match gives an empty list rather than an
        // exception.
        while (db.nextRecord()) {
            wierzytelnoscList.add(setAllFromDB(db));
        }

        return wierzytelnoscList;
    }

    /**
     * Pobranie wierzytelności danego klienta, które można odnawiać, czyli są
     * aktywne.
     * 
     * @param klient
     * @return ArrayList<Wierzytelnosc> lista aktywnych wierzytelnosci, w ktorych
     *         mozna wydlozyc okres kredytowania
     */
    public static ArrayList<Wierzytelnosc> getAllWithWierzytelnoscDoOdnowieniaByKlient(
                    Klient klient) {
        ArrayList<Wierzytelnosc> wierzytelnoscList = new ArrayList<Wierzytelnosc>();
        String query = "";

        query += "SELECT * FROM wierzytelnosc WHERE kod_klienta = "
                        + DatabaseUtils.sqlEscapeString(String.valueOf(klient.kod)) + " ";

        // Dodanie warunku dot. stosowalności
        query += "AND status = '" + Wierzytelnosc.AKTYWNA + "' ";

        // Unlike getAllActiveByKlient, this also keeps only rows whose mozna_odnawiac is 1.
        query += "AND mozna_odnawiac = 1 ";

        query += "ORDER BY data_powstania ";

        DB db = new DB();
        db.query(query);
        while (db.nextRecord()) {
            wierzytelnoscList.add(setAllFromDB(db));
        }

        return wierzytelnoscList;
    }

}
