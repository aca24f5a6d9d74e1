/*
 * Keeps the local klient table in step with the server and gives the app read, write and delete
 * access to single rows. synchronize asks the server for rows newer than the highest stored
 * wersja, writes the returned batch with multipleUpdate and then calls itself again, so batches
 * keep coming until the server sends no klient array. Lookups go through get, which returns either
 * a blank Klient or one filled by setAllFromDB. The isFromDB mark set there makes save update
 * rather than insert and lets kill delete. The static synchroProcess flag is shared by every call.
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
import braga.cobrador.services.SynchronizeService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KlientDAO {
    /**
     * True while a server request started by synchronize is pending, and a second synchronize call
     * in that time returns at once. Each path through the two handler methods clears it.
     */
    private static boolean synchroProcess;
    private KlientDAO() {}

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * A null code gives an empty Klient for the caller to fill in, which is how synchronize builds
     * new rows. A non-null code must match a stored row or retrive throws BrakDanychException.
     */
    public static Klient get(String kod) {
        if (kod != null) {
            return retrive(kod);
        } else {
            return new Klient();
        }
    }

    private static Klient retrive(String kod) {
        DB db = new DB();
        // The code is uppercased before matching, so get("ab12") looks for kod 'AB12'. It is
        // quote-escaped because it is spliced into the SQL text.
        db.query("SELECT * FROM klient "
                + "WHERE kod = '" + escapeSql(kod.toUpperCase()) + "' ");

        if (!db.nextRecord()) {
            throw new BrakDanychException("CB:10003 Brak rekordu o identyfikatorze: " + kod.toUpperCase());
        }

        Klient klient = setAllFromDB(db);
        db.close();
        return klient;
    }

    public static String getMaxKlientVersion() {
        DB db = new DB();
        db.query("SELECT max(wersja) max_wersja "
                + "FROM klient ");
        if (!db.nextRecord()) {
            throw new RuntimeException("CB:10002 B\u0142\u0105d synchronizacji tablicy klient");
        }
        String maxWersja = db.f("max_wersja");
        db.close();
        // max() over an empty table still returns one row holding NULL, which lands here. The run
        // of zeros parses to 0 in synchronize, so the first request asks for every change after
        // version 0.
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
        final Long lastVersion = Long.parseLong(getMaxKlientVersion());
        Log.d("CobradorLog", "K: "+lastVersion);
        CobradorApiClient client = new CobradorApiClient();
        client.getClientsChanged(lastVersion, new HttpResponseHandler() {
            @Override
            public void handleResponse(final String responseText) {
                try {
                    JSONObject response = new JSONObject(responseText);
                    SynchronizeService.updateKlientSyncStats(response.getInt("pozostalo"));
                    if (! response.isNull("klient")) {
                        JSONObject klJson;
                        ArrayList<Klient> klientsList = new ArrayList<>();
                        JSONArray clients = response.getJSONArray("klient");
                        for (int i = 0; i < clients.length(); i++) {
                            klJson = clients.getJSONObject(i);
                            Klient klient = KlientDAO.get(null);
                            klient.updateFromJSON(klJson);
                            klientsList.add(klient);
                        }
                        // The batch is written in one transaction. Afterwards the highest wersja
                        // includes these rows, so the recursive call asks only for newer ones.
                        KlientDAO.multipleUpdate(klientsList);
                        // Must be cleared before the recursive call, or the guard at its top would
                        // return straight away and fetching would stop after one batch.
                        synchroProcess = false;
                        KlientDAO.synchronize();
                    } else {
                        // A null klient array means the server has nothing newer, so progress is
                        // reset to 0 and the loop ends.
                        SynchronizeService.updateKlientSyncStats(0);
                        synchroProcess = false;
                    }
                } catch (Throwable e) {
                    synchroProcess = false;
                    Telemetry.telemetryException("KlientOfflineSync", e);
                    SynchronizeService.sendToast("CB:10001 Brak po\u0142\u0105czenia z Internetem");
                }
            }
            @Override
            public void handleError(int statusCode) {
                synchroProcess = false;
                SynchronizeService.sendToast("CB:10002 Brak po\u0142\u0105czenia z Internetem");
            }
        });
    }

    /**
     * Maps the current cursor row to a Klient. miescowosc is read from miejscowosc and
     * dataAktualizacjiDanychKontaktowych from data_waznosci_danych_kontaktowych. save and
     * multipleUpdate repeat the same pairing, so all three must change together.
     */
    private static Klient setAllFromDB(DB db) {
        Klient k = new Klient();
        k.kod = db.f("kod");
        k.pesel = db.f("pesel");
        k.imie = db.f("imie");
        k.nazwisko = db.f("nazwisko");
        k.kodPocztowy = db.f("kod_pocztowy");
        k.miescowosc = db.f("miejscowosc");
        k.ulica = db.f("ulica");
        k.numerDomu = db.f("numer_domu");
        k.numerLokalu = db.f("numer_lokalu");
        k.wersja = db.f("wersja");
        k.email = db.f("email");
        k.telefon =db.f("telefon");
        k.dataAktualizacjiDanychKontaktowych =db.f("data_waznosci_danych_kontaktowych");
        k.nip = db.f("nip");
        k.idRegion = db.fInt("idregion");

        k.isFromDB = true;
        return k;
    }

    public static Boolean save(Klient k) {
        DB db = new DB();
        ContentValues values = new ContentValues();
        values.put("pesel", k.pesel);
        values.put("imie", k.imie);
        values.put("nazwisko", k.nazwisko);
        values.put("kod_pocztowy", k.kodPocztowy);
        values.put("miejscowosc", k.miescowosc);
        values.put("ulica", k.ulica);
        values.put("numer_domu", k.numerDomu);
        values.put("numer_lokalu", k.numerLokalu);
        values.put("wersja", k.wersja);
        values.put("email", k.email);
        values.put("telefon", k.telefon);
        values.put("data_waznosci_danych_kontaktowych", k.dataAktualizacjiDanychKontaktowych);
        values.put("nip", k.nip);
        values.put("idregion", k.idRegion);

        // kod is the WHERE key for an update and is written as a column only on insert. The result
        // is whatever DB.update or DB.insert returns.
        if (k.isFromDB) {
            return db.update("klient", values, "kod = '" + escapeSql(k.kod) + "' ");
        } else {
            values.put("kod", k.kod);
            return db.insert("klient", values) ;
        }
    }

    public static void multipleUpdate(ArrayList<Klient> collection) {
        DB db = new DB();
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO klient(kod, pesel, imie, nazwisko, kod_pocztowy, miejscowosc, ulica, numer_domu, numer_lokalu, wersja, email, telefon, data_waznosci_danych_kontaktowych, nip, idregion) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        db.beginTransaction();
        try {
            for (Klient k : collection) {
                statement.clearBindings();
                // SQLiteStatement.bindString rejects null, so every string field must be set. A
                // single null throws, which skips setTransactionSuccessful, and endTransaction
                // then rolls back the whole batch.
                statement.bindString(1, k.kod);
                statement.bindString(2, k.pesel);
                statement.bindString(3, k.imie);
                statement.bindString(4, k.nazwisko);
                statement.bindString(5, k.kodPocztowy);
                statement.bindString(6, k.miescowosc);
                statement.bindString(7, k.ulica);
                statement.bindString(8, k.numerDomu);
                statement.bindString(9, k.numerLokalu);
                statement.bindString(10, k.wersja);
                statement.bindString(11, k.email);
                statement.bindString(12, k.telefon);
                statement.bindString(13, k.dataAktualizacjiDanychKontaktowych);
                statement.bindString(14, k.nip);
                statement.bindLong(15, k.idRegion);
                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    public static Boolean kill(Klient k) {
        DB db = new DB();
        // Only rows loaded from the database are deleted. A Klient built in memory returns false.
        if (k.isFromDB) {
            return db.delete("klient", "kod = '" + escapeSql(k.kod) + "' ");
        }
        return false;
    }
}
