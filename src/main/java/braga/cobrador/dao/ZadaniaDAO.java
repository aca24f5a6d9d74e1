/*
 * Stores tasks in the local SQLite table zadania and keeps them in step with the server.
 * synchronize reads the highest stored wersja and requests newer tasks through getTaskChanged. It
 * writes each batch with multipleUpdate in one transaction and calls itself again until the
 * response has no zadanie array. A static synchroProcess flag blocks overlapping runs. Rows loaded
 * through setAllFromDB are marked isFromDB, and only such rows can be deleted by kill.
 */
package braga.cobrador.dao;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.db.DB;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Zadania;
import braga.cobrador.services.SynchronizeService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZadaniaDAO {

    /**
     * The private constructor prevents instances; every member is static.
     */
    private ZadaniaDAO() {
    }

    /**
     * Znacznik trwania procesu synchronizacji
     */
    private static boolean synchroProcess = false;

    /**
     * Wywybranie rekordu zadania po identyfikatorze.
     * 
     * @param idZadanie identyfikator zadania
     * @return
     */
    public static Zadania get(Integer idZadanie) {
        // This overload takes an Integer and looks up by task id; null gives a fresh Zadania.
        if (idZadanie != null) {
            return retrive(idZadanie);
        } else {
            return new Zadania();
        }
    }

    /**
     * Wywybranie rekordu zadania po identyfikatorze pożyczki.
     * 
     * @param idPozyczka identyfikator pożyczki
     * @return
     */
    private static Zadania retrive(String idPozyczka) {
        DB db = new DB();
        // This overload matches on id_pozyczka and reads only the first matching row; no match
        // throws BrakDanychException.
        db.query("SELECT * FROM zadania WHERE id_pozyczka = '" + idPozyczka + "' ");
        if (!db.nextRecord()) {
            throw new BrakDanychException(
                            "CB:10101 Brak rekordu zadania o identyfikatorze: "
                                            + idPozyczka);
        }

        Zadania zadanie = setAllFromDB(db);
        db.close();

        return zadanie;
    }

    /**
     * Metoda dla synchronizacji zew. danych dla zadań.
     */
    public static void synchronize() {

        // A run already in progress makes this call return at once; the callbacks below clear the
        // flag.
        if (synchroProcess) {
            return;
        }
        synchroProcess = true;

        // The stored maximum must parse as a long; the fourteen-zero default for an empty table
        // becomes 0.
        Long maxVersion = Long.parseLong(ZadaniaDAO
                        .getMaxZadanieVersion());
        Log.d("CobradorLog", "Z: " + maxVersion);
        CobradorApiClient synchroClient = new CobradorApiClient();

        synchroClient.getTaskChanged(maxVersion, new HttpResponseHandler() {

            @Override
            public void handleResponse(String responseStr) {
                try {

                    JSONObject response = new JSONObject(responseStr);
                    // The server's remaining count goes to the sync statistics before the batch is
                    // handled; a missing key throws JSONException into the catch.
                    SynchronizeService.updateZadaniaSyncStats(response.getInt("pozostalo"));

                    // A missing or JSON-null zadanie key ends the paging.
                    if (!response.isNull("zadanie")) {

                        ArrayList<Zadania> zadanieArray = new ArrayList<Zadania>();
                        Zadania zadanie;
                        JSONArray jsonArray = response.getJSONArray("zadanie");
                        JSONObject jsonObjectItem;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObjectItem = jsonArray.getJSONObject(i);

                            // A null id returns a blank, unsaved task whose id comes from the
                            // JSON.
                            zadanie = ZadaniaDAO.get(null);
                            zadanie.idZadanie = jsonObjectItem.getString("idZadanie");
                            zadanie.updateFromJSON(jsonObjectItem);
                            zadanieArray.add(zadanie);
                        }
                        // One transaction per page; a null string field makes bindString throw and
                        // rolls back the whole page.
                        ZadaniaDAO.multipleUpdate(zadanieArray);

                        // Rekurencyjnie powtorz proces, bo widocznie...
                        // ...pojawilo sa tez inne wersje
                        synchroProcess = false;
                        // The flag is cleared just before so this call is not blocked. Each round
                        // starts from the new stored maximum, fetching the next page.
                        ZadaniaDAO.synchronize();

                    } else {
                        // Zero is reported as remaining once the server sends no more tasks.
                        synchroProcess = false;
                        SynchronizeService.updateZadaniaSyncStats(0);
                    }

                } catch (Throwable caught) {
                    // Parse or storage failures are sent to telemetry and shown as a toast; pages
                    // already committed stay stored.
                    synchroProcess = false;
                    Telemetry.telemetryException("ZadanieOfflineSync", caught);
                    SynchronizeService.sendToast("CB:10203 Brak połączenia z Internetem");
                }
            }

            @Override
            public void handleError(int errorCode) {
                synchroProcess = false;
                // The numeric error code is appended straight after the message text.
                SynchronizeService.sendToast("CB:10204 Brak połączenia z Internetem" + errorCode);
            }
        });
    }

    /**
     * Pobranie maksymalnej wersji danych zadan.
     * 
     * @return string Maksymalna wersja danych zadan
     */
    public static String getMaxZadanieVersion() {
        DB db = new DB();
        // The aggregate returns one row even when the table is empty, with max_wersja NULL.
        db.query("SELECT max(wersja) max_wersja " + "FROM zadania ");
        if (!db.nextRecord())
            throw new RuntimeException(
                            "CB:10102 Błąd synchronizacji tablicy zadan");
        String versionString = db.f("max_wersja");
        db.close();

        if (versionString == null) {
            return "00000000000000";
        } else {
            return versionString;
        }
    }

    /**
     * Wielorazowe zapisanie nowych wartosci, poprzez przekazanie zupełnie nowych
     * obiektow, które maja zastapic stare
     * 
     * @param zadanieArrayList kolekcja nowych obiektow zadan
     */
    public static void multipleUpdate(ArrayList<Zadania> zadanieArrayList) {
        // Preparowanie obiektu bazodanowego
        DB db = new DB();
        // Twelve columns bound by index 1 to 12 in this order; a row conflicting on a unique or
        // primary key is replaced.
        String sqlInsert = ""
                        + "INSERT OR REPLACE INTO zadania "
                        + "(id_zadanie, kod_klienta, id_pozyczka, id_usluga, id_wierzytelnosc, id_leasing, id_paragon, wersja, wiadomosc, dane, typ, guid) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        SQLiteStatement sqlInsertStatement = db.compileStatement(sqlInsert);

        // dodawanie danych
        db.beginTransaction();
        try {
            for (Zadania realObject : zadanieArrayList) {
                // Resets the previous task's values before binding the next one to the reused
                // statement.
                sqlInsertStatement.clearBindings();

                sqlInsertStatement.bindString(1, realObject.idZadanie);
                sqlInsertStatement.bindString(2, realObject.kodKlienta);
                sqlInsertStatement.bindString(3, realObject.idPozyczka);
                sqlInsertStatement.bindString(4, realObject.idUsluga);
                sqlInsertStatement.bindString(5, realObject.idWierzytelnosc);
                sqlInsertStatement.bindString(6, realObject.idLeasing);
                sqlInsertStatement.bindString(7, realObject.idParagon);
                sqlInsertStatement.bindString(8, realObject.wersja);
                sqlInsertStatement.bindString(9, realObject.wiadomosc);
                sqlInsertStatement.bindString(10, realObject.dane);
                sqlInsertStatement.bindString(11, realObject.typ);
                sqlInsertStatement.bindString(12, realObject.guid);
                sqlInsertStatement.execute();
            }

            // Without this call, endTransaction below rolls the batch back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            sqlInsertStatement.close();
        }
    }

    /**
     * Wywybranie rekordu zadania po identyfikatorze.
     * 
     * @param idZadanie identyfikator zadania
     * @return Zadania
     */
    private static Zadania retrive(Integer idZadanie) {
        DB db = new DB();
        // The Integer is written as a quoted literal, so id 7 becomes '7'.
        db.query("SELECT * FROM zadania WHERE id_zadanie = '" + idZadanie
                        + "' ");
        if (!db.nextRecord()) {
            throw new BrakDanychException(
                            "CB:10101 Brak rekordu zadania o identyfikatorze: "
                                            + idZadanie);
        }

        Zadania zadanie = setAllFromDB(db);
        db.close();

        return zadanie;
    }

    /**
     * Wypelnienie obiektu zadania danymi z bazy danych.
     * 
     * @param db
     * @return
     */
    private static Zadania setAllFromDB(DB db) {
        Zadania zadanie = new Zadania();
        // Every column is read as a string from the current cursor row; nextRecord must have
        // returned true first.
        zadanie.idZadanie = db.f("id_zadanie");
        zadanie.kodKlienta = db.f("kod_klienta");
        zadanie.idPozyczka = db.f("id_pozyczka");
        zadanie.idUsluga = db.f("id_usluga");
        zadanie.idWierzytelnosc = db.f("id_wierzytelnosc");
        zadanie.idLeasing = db.f("id_leasing");
        zadanie.idParagon = db.f("id_paragon");
        zadanie.wersja = db.f("wersja");
        zadanie.wiadomosc = db.f("wiadomosc");
        zadanie.dane = db.f("dane");
        zadanie.typ = db.f("typ");
        zadanie.guid = db.f("guid");
        // Marks the task as an existing row so kill will delete it.
        zadanie.isFromDB = true;
        return zadanie;
    }

    /**
     * Returns every stored task ordered by id_zadanie, or an empty list when the table has none.
     */
    public static ArrayList<Zadania> getAll() {
        ArrayList<Zadania> zadaniaList = new ArrayList<Zadania>();
        String query = "SELECT * FROM zadania " + "ORDER BY id_zadanie";

        DB db = new DB();
        db.query(query);
        while (db.nextRecord()) {
            zadaniaList.add(setAllFromDB(db));
        }

        return zadaniaList;
    }

    /**
     * Pobranie maksymalnej wersji danych zadan.
     * 
     * @return string Maksymalna wersja
     */
    public static String getMaxZadaniaVersion() {
        // Runs the same query as getMaxZadanieVersion and returns the same fourteen-zero default,
        // differing only in the error message.
        DB db = new DB();
        db.query("SELECT max(wersja) max_wersja " + "FROM zadania ");
        if (!db.nextRecord())
            throw new RuntimeException(
                            "CB:11002 Błąd synchronizacji tablicy pozyczka");
        String versionString = db.f("max_wersja");
        db.close();

        if (versionString == null) {
            return "00000000000000";
        } else {
            return versionString;
        }
    }

    /**
     * Usunięcie zadania.
     * 
     * @param zadanie
     * @return
     */
    protected static Boolean kill(Zadania zadanie) {
        DB db = new DB();
        // Only tasks loaded from the table are deleted by id; any other object returns false
        // without a query.
        if (zadanie.isFromDB) {
            return db.delete("zadania", "id_zadanie = "
                            + DatabaseUtils.sqlEscapeString(String.valueOf(zadanie.idZadanie)));
        } else {
            return false;
        }

    }

}
