/*
 * Stores cash transfer requests in the local przekaz table and totals them per date. save inserts
 * the date, amount, fee and full JSON form of a CashTransferRequest. getAllForData reads back
 * every row whose data equals the given string exactly. The two sum methods add up kwota or oplata
 * over that list in Java rather than in SQL.
 */
package braga.cobrador.dao;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import braga.cobrador.db.DB;
import braga.cobrador.model.CashTransferRequest;
import braga.cobrador.model.Przekaz;

import java.util.ArrayList;

public class PrzekazDAO {

    private PrzekazDAO() {

    }

    /**
     * Rebuilds a Przekaz; the stored JSON stays as text in jsonCashTransferRequest.
     */
    static private Przekaz setAllFromDB(DB p_przekazDB) {
        Przekaz l_przekaz = new Przekaz();

        l_przekaz.data = p_przekazDB.f("data");
        l_przekaz.kwota = p_przekazDB.fDouble("kwota");
        l_przekaz.oplata = p_przekazDB.fDouble("oplata");
        l_przekaz.jsonCashTransferRequest = p_przekazDB.f("json");
        l_przekaz.isFromDB = true;

        return l_przekaz;
    }


    static public ArrayList<Przekaz> getAllForData(String p_data) {
        DB l_db = new DB();
        ArrayList<Przekaz> l_przekazList = new ArrayList<Przekaz>();

        String l_query = "SELECT * " +
                         "FROM przekaz " +
                         "WHERE data = " + DatabaseUtils.sqlEscapeString(p_data) + " ";

        l_db.query(l_query);
        while (l_db.nextRecord()) {
            Przekaz l_przekaz = PrzekazDAO.setAllFromDB(l_db);
            l_przekazList.add(l_przekaz);
        }
        return l_przekazList;
    }



    /**
     * kwota and oplata are stored as their toString text and must be non-null. Each call adds a
     * new row, so saving the same request twice counts it twice in the sums.
     */
    public static Boolean save(CashTransferRequest p_cashTransferRequest) {
        DB l_db = new DB();
        ContentValues l_keyValue = new ContentValues();
        l_keyValue.put("data", p_cashTransferRequest.data);
        l_keyValue.put("kwota", p_cashTransferRequest.kwota.toString());
        l_keyValue.put("oplata", p_cashTransferRequest.oplata.toString());
        l_keyValue.put("json", p_cashTransferRequest.toJSONObject().toString());

        return l_db.insert ( "przekaz", l_keyValue);
    }


    /**
     * Starts at 0.0, so a date with no rows gives 0.0. For example, rows of 100.0 and 50.5 give
     * 150.5.
     */
    public static Double getSumKwotaForData(String p_data) {
        Double l_kwota = 0.0d;

        ArrayList<Przekaz> l_przekazList = getAllForData(p_data);
        for(Przekaz l_przekaz : l_przekazList) {
            l_kwota += l_przekaz.kwota;
        }
        return l_kwota;
    }


    /**
     * Same loop over oplata. It runs its own query, so calling both sums reads the rows twice.
     */
    public static Double getSumOplataForData(String p_data) {
        Double l_oplata = 0.0d;

        ArrayList<Przekaz> l_przekazList = getAllForData(p_data);
        for(Przekaz l_przekaz : l_przekazList) {
            l_oplata += l_przekaz.oplata;
        }
        return l_oplata;
    }
}
