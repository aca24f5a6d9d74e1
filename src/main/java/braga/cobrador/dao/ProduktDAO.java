/*
 * Mirrors the server's product list into the local produkt table and reads it back. synchronize
 * makes one request, turns each JSON entry into a Produkt and passes the list to multipleUpdate,
 * which upserts all rows in a single transaction. get and getProduktyKategorii read rows back
 * through setAllFromDB. Unlike the company-loan sync there is no version cursor and no in-progress
 * flag, so every call requests the list again and overlapping calls are not blocked.
 */
package braga.cobrador.dao;

import android.database.sqlite.SQLiteStatement;

import braga.cobrador.comm.CobradorApi2Client;
import braga.cobrador.comm.ResponseHandler;
import braga.cobrador.comm.ResponseInfo;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.db.DB;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.BaseModel;
import braga.cobrador.model.Produkt;
import braga.cobrador.services.SynchronizeService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProduktDAO {

    private ProduktDAO() {

    }

    /**
     * A null id gives a blank Produkt for filling from JSON. Any other id must match a row, or
     * BrakDanychException is thrown.
     */
    static public Produkt get(Integer p_id) {
        if (p_id != null) {
            return ProduktDAO.retrive(p_id);
        } else {
            return new Produkt();
        }
    }

    /**
     * The Integer is concatenated straight into the SQL text; being numeric, it needs no quoting.
     */
    private static Produkt retrive(Integer p_id) {
        DB db = new DB();
        db.query("SELECT * " +
                 "FROM produkt " +
                 "WHERE id_produkt = " + p_id);
        if (db.nextRecord()) {
            Produkt l_produkt = ProduktDAO.setAllFromDB(db);
            db.close();
            return l_produkt;
        } else {
            throw new BrakDanychException("CB:12001 Brak rekordu o identyfikatorze: " + p_id);
        }
    }


    /**
     * Copies the current cursor row into a new Produkt; isFromDB marks it as loaded from the
     * table.
     */
    private static Produkt setAllFromDB(DB p_produktBD) {
        Produkt l_produkt = new Produkt();

        l_produkt.idProdukt = p_produktBD.fInt("id_produkt");
        l_produkt.nazwa = p_produktBD.f("nazwa");
        l_produkt.nazwaMarketingowa = p_produktBD.f("nazwa_marketingowa");
        l_produkt.nazwaMarketingowaDopelniacz = p_produktBD.f("nazwa_marketingowa_dopelniacz");
        l_produkt.idKategoria = p_produktBD.fInt("id_kategoria");
        l_produkt.dataWprowadzenia = p_produktBD.f("data_wprowadzenia");
        l_produkt.dataWycofania = p_produktBD.f("data_wycofania");
        l_produkt.isFromDB = true;

        return l_produkt;
    }

    /**
     * Upserts the whole list in one transaction. A failing row rolls back the entire batch in
     * endTransaction, and the compiled statement is closed in the finally block either way. Bind
     * indexes follow the column list, which puts nazwa_marketingowa_dopelniacz last at index 7
     * even though it sits third in setAllFromDB. bindString throws IllegalArgumentException on
     * null, so every text field of each product must be set.
     */
    public static void multipleUpdate(ArrayList<Produkt> p_produkty) {
        DB l_db = new DB();
        SQLiteStatement l_insertStatement = l_db.compileStatement(
                "INSERT OR REPLACE " +
                "INTO produkt(" +
                "             id_produkt, " +
                "             nazwa, " +
                "             nazwa_marketingowa, " +
                "             id_kategoria, " +
                "             data_wprowadzenia, " +
                "             data_wycofania, " +
                "             nazwa_marketingowa_dopelniacz" +
                "            ) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)");
        l_db.beginTransaction();
        try {
            for(Produkt l_product : p_produkty) {
                l_insertStatement.clearBindings();
                l_insertStatement.bindLong(1, l_product.idProdukt);
                l_insertStatement.bindString(2, l_product.nazwa);
                l_insertStatement.bindString(3, l_product.nazwaMarketingowa);
                l_insertStatement.bindLong(4, l_product.idKategoria);
                l_insertStatement.bindString(5, l_product.dataWprowadzenia);
                l_insertStatement.bindString(6, l_product.dataWycofania);
                l_insertStatement.bindString(7, l_product.nazwaMarketingowaDopelniacz);
                l_insertStatement.execute();
            }
            l_db.setTransactionSuccessful();
        } finally {
            l_db.endTransaction();
            l_insertStatement.close();
        }
    }


    public static void synchronize() {
        (new CobradorApi2Client()).getProduktsList(new BaseModel(), new ResponseHandler() {
            @Override
            public void handleResponse(ResponseInfo p_responseInfo) {
                try {
                    JSONObject l_productJSON = new JSONObject(p_responseInfo.response);
                    // A null or absent produkt array leaves the table untouched. Otherwise all
                    // entries are parsed first and then written together, so a parse error stores
                    // none of them.
                    if (!l_productJSON.isNull("produkt")) {
                        ArrayList<Produkt> l_produkty = new ArrayList<Produkt>();
                        JSONArray l_productsListJSON = l_productJSON.getJSONArray("produkt");
                        for (int i = 0; i < l_productsListJSON.length(); i++) {
                            JSONObject l_productObj = l_productsListJSON.getJSONObject(i);
                            Produkt l_product = ProduktDAO.get(null);
                            l_product.updateFromJSON(l_productObj);
                            l_produkty.add(l_product);
                        }
                        ProduktDAO.multipleUpdate(l_produkty);
                    }
                } catch (Throwable l_t) {
                    // Parse or write failures are logged to telemetry and shown as a toast, and
                    // nothing is retried.
                    Telemetry.telemetryException("KlientOfflineSync", l_t);
                    SynchronizeService.sendToast("CB:10001 Brak połączenia z Internetem");
                }
            }

            @Override
            public void handleException(ResponseInfo p_responseInfo) {
                // A transport failure only notifies the user; the table is left as it was.
                SynchronizeService.sendToast("CB:10002 Brak połączenia z Internetem");
            }
        });
    }

    /**
     * Returns the products of one category whose data_wycofania equals the empty string, sorted by
     * nazwa. A NULL data_wycofania fails the = '' test in SQL, so such rows are left out. No match
     * gives an empty list.
     */
    static public ArrayList<Produkt> getProduktyKategorii(Integer p_id) {
        DB l_db = new DB();
        ArrayList<Produkt> l_lista = new ArrayList<Produkt>();

        String l_query = "SELECT * " +
                         "FROM produkt " +
                         "WHERE id_kategoria = " + p_id + " ";
        l_query += "AND data_wycofania = '' ";
        l_query += "ORDER BY nazwa";

        l_db.query(l_query);
        while (l_db.nextRecord()) {
            Produkt l_produkt = ProduktDAO.setAllFromDB(l_db);
            l_lista.add(l_produkt);
        }
        return l_lista;
    }

}
