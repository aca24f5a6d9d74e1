/*
 * Stores string settings in the ustawienia table, one row per klucz, and refreshes them from two
 * server calls. get and retrive read one key and throw BrakDanychException when it is missing.
 * setValue and setValueOnlyIfBiger use that exception as the signal to create a new row instead of
 * updating one. setValueOnlyIfBiger keeps the stored number when it is larger, so local sequence
 * counters never move backwards because of the server. synchronize requests the user info, which
 * supplies identity fields, sequence numbers and the invoice year, and then the generic settings
 * list, each with its own callback.
 */
package braga.cobrador.dao;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.util.Log;

import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.db.DB;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Ustawienie;
import braga.cobrador.services.SynchronizeService;

import org.json.JSONArray;
import org.json.JSONObject;

public class UstawienieDAO {

    private UstawienieDAO() {}

    /**
     * A null key gives an empty Ustawienie for a new setting. setValue relies on this when a key
     * is missing.
     */
    public static Ustawienie get(String klucz) {
        if ( klucz == null ) {
            return new Ustawienie();
        }
        else {
            return retrive(klucz);
        }
    }

    /**
     * The key is escaped with sqlEscapeString. When no row matches, the exception thrown here is
     * what the callers catch to mean "create it".
     */
    private static Ustawienie retrive(String klucz) {
        DB db = new DB();
        db.query("SELECT * FROM ustawienia WHERE klucz = " + DatabaseUtils.sqlEscapeString(klucz) + " ");

        if (!db.nextRecord())
            throw new BrakDanychException("CB:10701 Brak rekordu o identyfikatorze: " + klucz);

        Ustawienie ustawienie = new Ustawienie();
        ustawienie.klucz = db.f("klucz");
        ustawienie.wartosc = db.f("wartosc");
        ustawienie.isFromDB = true;

        db.close();
        return ustawienie;
    }

    /**
     * An update changes only wartosc on the row whose klucz matches, so a key is never renamed. An
     * insert writes both the key and the value.
     */
    public static Boolean save (Ustawienie ustawienie) {
        DB db = new DB();
        ContentValues cv = new ContentValues();

        cv.put("wartosc", ustawienie.wartosc);

        if (ustawienie.isFromDB) {
            return db.update("ustawienia", cv, "klucz = " + DatabaseUtils.sqlEscapeString(ustawienie.klucz) + " ");
        } else {
            cv.put("klucz", ustawienie.klucz);
            return db.insert("ustawienia", cv);
        }
    }

    /**
     * Deletes by escaped key. When DB.query reports success, isFromDB is cleared so a later save
     * inserts the row again instead of updating a missing one.
     */
    public static Boolean kill (Ustawienie ustawienie) {
        String sQuery = "DELETE FROM ustawienia WHERE klucz = " + DatabaseUtils.sqlEscapeString(ustawienie.klucz) + " ";

        DB db = new DB();
        if (db.query(sQuery)) {
            ustawienie.isFromDB = false;
            return true;
        } else {
            return false;
        }
    }

    public static void synchronize() {
        CobradorApiClient api = new CobradorApiClient();

        api.getUserInfo(
                new HttpResponseHandler() {
                    @Override
                    public void handleResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);

                            if ( !jObj.isNull("user") ) {
                                jObj = jObj.getJSONObject("user");
                                // Identity fields from the server always overwrite the local
                                // values, and IS_LOGGED_IN is set to "1".
                                UstawienieDAO.setValue("IDFIRMAINKASO", jObj.getString("idFirma"));
                                UstawienieDAO.setValue("FULLNAME", jObj.getString("fullName"));
                                UstawienieDAO.setValue("IDUSER", jObj.getString("idUser"));
                                UstawienieDAO.setValue("LOGIN", jObj.getString("login"));
                                UstawienieDAO.setValue("TELEFON", jObj.getString("phone"));
                                UstawienieDAO.setValue("IS_LOGGED_IN", "1");

                                // Receipt-style counters are only raised. Example: stored 120 and
                                // server 100 keeps 120; server 130 stores 130.
                                setValueOnlyIfBiger("PARAGON_SEQUENCE_NUMBER", jObj.getString("nextParagonNumber"));
                                setValueOnlyIfBiger("PREWENTKA_SEQUENCE_NUMBER", jObj.getString("nextPrewentkaNumber"));
                                setValueOnlyIfBiger("PRZEKAZ_SEQUENCE_NUMBER", jObj.getString("nextPrzekazNumber"));

                                // Starts as an empty string. If the year row is missing, it is
                                // created with an empty value, so later setValue calls update it
                                // instead of inserting a duplicate.
                                String fakturaRokNumeru = "";
                                try {
                                    Ustawienie rokFaktury = UstawienieDAO.get("FAKTURA_ROK_NUMERU");
                                    fakturaRokNumeru = rokFaktury.wartosc;
                                } catch (BrakDanychException e) {
                                    Ustawienie ustawienie = new Ustawienie();
                                    ustawienie.klucz = "FAKTURA_ROK_NUMERU";
                                    ustawienie.wartosc = "";
                                    UstawienieDAO.save(ustawienie);
                                }

                                // If the server year equals the stored year, the invoice counter
                                // is only raised. A different year, including the first run where
                                // the stored year is empty, overwrites both the year and the
                                // counter, so the counter can go down when the year changes.
                                if (jObj.has("rokFaktury")) {
                                    if (fakturaRokNumeru.equals(jObj.getString("rokFaktury"))) {
                                        setValueOnlyIfBiger("FAKTURA_SEQUENCE_NUMBER", jObj.getString("nextFakturaNumber"));
                                    } else {
                                        UstawienieDAO.setValue("FAKTURA_ROK_NUMERU", jObj.getString("rokFaktury"));
                                        UstawienieDAO.setValue("FAKTURA_SEQUENCE_NUMBER", jObj.getString("nextFakturaNumber"));
                                    }
                                }

                                // The statistics are updated only when the response contained a
                                // user object.
                                SynchronizeService.updateUserInfoSyncStats();
                            }

                        } catch ( Throwable e ) {
                            // Any JSON or database error during this callback is reported and
                            // shown as a connection toast. Values already written before the error
                            // stay saved.
                            Telemetry.telemetryException("UserInfoOfflineSync", e);
                            SynchronizeService.sendToast("CB:10701 Brak połączenia z Internetem");
                        }
                    }

                    @Override
                    public void handleError(int statusCode) {
                        SynchronizeService.sendToast("CB:10702 Brak połączenia z Internetem");
                    }
                }
        );

        api.getSettings(
                new HttpResponseHandler() {
                    @Override
                    public void handleResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // settings may be any JSON type. Only a non-empty JSONArray is
                            // applied, and each key/value pair goes through setValue, which
                            // overwrites the stored value.
                            Object setts = jObj.get("settings");
                            if (setts instanceof JSONArray && ((JSONArray) setts).length() > 0) {
                                for (int i = 0; i < ((JSONArray) setts).length(); i++) {
                                    UstawienieDAO.setValue(
                                            ((JSONArray) setts).getJSONObject(i).getString("key"),
                                            ((JSONArray) setts).getJSONObject(i).getString("value")
                                    );
                                }
                            }
                            // The buttons are shown after every successful parse, even when the
                            // settings list is empty or not an array.
                            SynchronizeService.sendShowButtons();
                        } catch ( Throwable e ) {
                            Telemetry.telemetryException("SettingsOfflineSync", e);
                            SynchronizeService.sendToast("CB:10703 Błąd synchronizacji ustawień");
                        }
                    }

                    @Override
                    public void handleError(int statusCode) {
                        SynchronizeService.sendToast("CB:10704 Błąd synchronizacji ustawień");
                    }
                }
        );
    }

    /**
     * Equal values are still saved. A stored value that is not numeric makes Long.parseLong throw
     * NumberFormatException, which is not caught here and reaches the caller's catch.
     */
    private static void setValueOnlyIfBiger(String klucz, String wartosc) {
        Ustawienie ustawienie;
        try {
            ustawienie = UstawienieDAO.get(klucz);
            if (Long.parseLong(ustawienie.wartosc) > Long.parseLong(wartosc)) {
                return;
            }
        } catch (BrakDanychException e) {
            ustawienie = UstawienieDAO.get(null);
            ustawienie.klucz = klucz;
        }
        ustawienie.wartosc = wartosc;
        Log.i("CobradorLog", ustawienie.klucz + ":" + ustawienie.wartosc);
        UstawienieDAO.save(ustawienie);
    }

    /**
     * Upserts without any comparison: it updates an existing key or inserts a new one, and logs
     * the pair either way.
     */
    public static void setValue(String klucz, String wartosc) {
        Ustawienie ustawienie;
        try {
            ustawienie = UstawienieDAO.get(klucz);
        } catch (BrakDanychException e) {
            ustawienie = UstawienieDAO.get(null);
            ustawienie.klucz = klucz;
        }
        ustawienie.wartosc = wartosc;
        Log.i("CobradorLog", ustawienie.klucz + ":" + ustawienie.wartosc);
        UstawienieDAO.save(ustawienie);
    }

}
