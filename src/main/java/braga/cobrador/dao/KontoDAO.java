/*
 * Stores account balances in the local konto table, one row per pair of id_firma and
 * id_rodzaj_konta. synchronize fetches the accounts from the server and passes each entry to
 * setValue. setValue loads the matching row or builds a new one, then saves the parsed saldo
 * through save. There is no re-entry guard, and each call sends one request.
 */
package braga.cobrador.dao;

import android.content.ContentValues;

import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.db.DB;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Konto;
import braga.cobrador.services.SynchronizeService;

import org.json.JSONArray;
import org.json.JSONObject;

public class KontoDAO {
    private KontoDAO() {}

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // Brak get ID - trzeba podać id firmy i rodzaj konta
    public static Konto get(String idFirma, String idRodzajKonta) {
        // If either id is null, the caller gets a blank Konto to fill in. If both are set, the row
        // must exist or retrive throws BrakDanychException.
        if ( (idFirma == null) || (idRodzajKonta == null)){
            return (new Konto());
        } else  {
            return retrive(idFirma, idRodzajKonta);
        }
    }

    private static Konto retrive(String idFirma, String idRodzajKonta) {
        DB db = new DB();
        String query = "SELECT * FROM konto " + "WHERE id_firma = '" + escapeSql(idFirma) + "' ";
            query += "AND id_rodzaj_konta = '" + escapeSql(idRodzajKonta) + "' ";
        db.query(query);

        if (!db.nextRecord()) {
            throw new BrakDanychException("CB:10503 Brak rekordu konta o identyfikatorach: " + idFirma + " i " + idRodzajKonta);
        }

        Konto konto = setAllFromDB(db);
        db.close();
        return konto;
    }


    public static void synchronize() {
        CobradorApiClient client = new CobradorApiClient();
        client.getAccountInfo(new HttpResponseHandler () {
            @Override
            public void handleResponse(final String responseText) {
                try {
                    JSONObject response = new JSONObject(responseText);
                    // A null konto array leaves the table unchanged.
                    if (! response.isNull("konto")) {
                        JSONArray konta = response.getJSONArray("konto");

                        for (int i = 0; i < konta.length(); i++) {
                            JSONObject konto = konta.getJSONObject(i);

                            // Entries are saved one at a time without a transaction. A failure
                            // midway keeps the balances already saved and skips the rest.
                            KontoDAO.setValue(
                                    konto.getString("idFirma"),
                                    konto.getString("idRodzajKonta"),
                                    konto.getString("saldo"));
                        }
                    }
                } catch (Throwable e){
                    Telemetry.telemetryException("KontoOfflineSync", e);
                    SynchronizeService.sendToast("CB:10501 Brak po\u0142\u0105czenia z Internetem");
                }
            }
            @Override
            public void handleError(int statusCode) {
                SynchronizeService.sendToast("CB:10502 Brak po\u0142\u0105czenia z Internetem");
            }
        });
    }
    /**
     * Upserts one balance. A missing row shows up as BrakDanychException from get, and the blank
     * Konto then gets both ids so that save inserts it. value must parse as a double, for example
     * "125.50" becomes 125.5. Otherwise a NumberFormatException reaches the catch in the response
     * handler.
     */
    private static void setValue(String idFirma, String idRodzajKonta, String value) {
        Konto konto;
        try {
            konto = KontoDAO.get(idFirma, idRodzajKonta);
        } catch (BrakDanychException e) {
            konto = KontoDAO.get(null, null);
            konto.idFirma = idFirma;
            konto.idRodzajKonta = idRodzajKonta;
        }
        konto.saldo = Double.parseDouble(value);
        save(konto);
    }

    private static Konto setAllFromDB(DB db) {
        Konto k = new Konto();
        k.idFirma = db.f("id_firma");
        k.idRodzajKonta = db.f("id_rodzaj_konta");
        k.saldo = db.fDouble("saldo");
        k.isFromDB = true;
        return k;
    }

    public static boolean save(Konto k) {
        DB db = new DB();
        ContentValues values = new ContentValues();
        // Only saldo changes on update. The two ids form the WHERE key and are written as columns
        // only when inserting.
        values.put("saldo", k.saldo);

        if (k.isFromDB) {
            return db.update("konto", values,
                    "id_firma = '" + escapeSql(k.idFirma)
                            + "' AND id_rodzaj_konta = '" + escapeSql(k.idRodzajKonta) + "'");
        } else {
            values.put("id_firma", k.idFirma);
            values.put("id_rodzaj_konta", k.idRodzajKonta);
            return db.insert("konto", values);
        }
    }
}
