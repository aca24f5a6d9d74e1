/*
 * Stores deferred API requests in the offline table and replays them to the server. save inserts
 * or updates a queued request, and getCount reports how many are queued. synchonize walks the rows
 * by priorytet then id and sends each through the v1 or v2 client according to its wersja. A row
 * is deleted only when the reply echoes back its serial; otherwise it stays for a later pass. A
 * static counter of pending replies blocks a new pass while any are outstanding.
 */
package braga.cobrador.dao;

import android.content.ContentValues;
import android.util.Log;
import android.widget.Toast;

import braga.cobrador.comm.CobradorApi2Client;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.comm.Request;
import braga.cobrador.comm.ResponseHandler;
import braga.cobrador.comm.ResponseInfo;
import braga.cobrador.db.DB;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Offline;
import braga.cobrador.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineDAO {

    /**
     * Incremented per dispatched row and decremented in the reply callbacks; a value above zero
     * means an earlier pass is still waiting.
     */
    private static int synchroProcess = 0;

    /**
     * Pobiera model na podstawie ID
     * @return Offline
     */
    public static Offline get(Double id)
    {
        if(id!= null){
            return retrive(id);
        }
        return new Offline();
    }


    /**
     * Pobranie modelu
     */
    private static Offline retrive(Double id)
    {
        DB db = new DB();
        // The Double id is written with toString, e.g. 7.0, as a bare numeric literal in the
        // query.
        db.query(
                "SELECT * " +
                "FROM offline " +
                "WHERE id_offline = "+ id.toString() +" ");

        Offline item;
        if(db.nextRecord()){
            item = setAllFromDB(db);
        }else{
            throw new BrakDanychException("CB:10603 Brak rekordu transakcji offline o identyfikatorze: "+id.toString());
        }
        db.close();
        return item;
    }


    /**
     * Zwraca ilość operacji offline w kolejce
     */
    public static String getCount(){

        DB db = new DB();
        db.query(
                "SELECT Count(*) ilosc " +
                "FROM offline ");
        if(db.nextRecord())
        {
            // The count is read as a double and cut to an int, so 3.0 comes back as "3"; "-1" is
            // returned if the query yields no row.
            String count = String.valueOf(db.fDouble("ilosc").intValue());
            db.close();
            return count;
        }else{
            return "-1";
        }
    }




    /**
     * Wypełnienie modelu danymi z DB
     */
    private static Offline setAllFromDB(DB db)
    {
        Offline item = new Offline();
        item.idOffline= db.fLong("id_offline");
        item.action = db.f("action");
        item.params = db.f("params");
        item.date = db.f("date");
        item.serial = db.f("serial");
        item.priorytet = db.fInt("priorytet");
        // wersja picks the client in synchonize: 1 for the v1 client, 2 for the v2 client.
        item.wersja = db.fInt("wersja");
        item.httpMethod = db.f("http_method");

        item.isFromDB = true;
        return item;
    }

    /**
     * Zapis (INSERT UPDATE) odpowiedzi z API
     * @return Boolean
     */
    public static Boolean save(Offline item)
    {
        DB db = new DB();
        ContentValues cv = new ContentValues();
        cv.put("action", item.action);
        cv.put("params", item.params);
        cv.put("date", item.date);
        cv.put("serial", item.serial);
        cv.put("priorytet", item.priorytet);
        cv.put("wersja", item.wersja);
        cv.put("http_method", item.httpMethod);

        // Rows loaded from the table are updated by id_offline; for new items the id is added to
        // the values and a row is inserted, so an update never rewrites the key.
        if(item.isFromDB){
            return db.update(
                    "offline",
                    cv,
                    "id_offline = " + item.idOffline.toString() + " ");
        }else{
            cv.put("id_offline", item.idOffline);
            return db.insert("offline", cv);
        }
    }

    /**
     * Synchronizuje wszystkie zapytania dodane offline
     */
    public static void synchonize(){
        // Returns while replies from an earlier pass are still pending, so a row whose reply is
        // outstanding is not sent again.
        if(OfflineDAO.synchroProcess > 0){
            return;
        }

        CobradorApiClient client = new CobradorApiClient();

        // Rows with a lower priorytet are dispatched first, ties in ascending id order.
        String sql = "SELECT * " +
                     "FROM offline " +
                     "ORDER BY priorytet ASC , id_offline ASC "
                ;
        DB db = new DB();
        db.query(sql);
        while (db.nextRecord()){
            // Counted before dispatch; the matching decrement happens in whichever callback the
            // client calls.
            OfflineDAO.synchroProcess++;
            // Final so the anonymous callbacks can use it to compare the serial and delete the
            // row.
            final Offline offline = OfflineDAO.setAllFromDB(db);
            if(offline.wersja.equals(1)) {
                // api v1
                client.sendPost(offline.action, offline.params, new HttpResponseHandler() {
                    @Override
                    public void handleResponse(String response) {

                        // Decremented first, so the counter drops even when the parsing below
                        // throws.
                        OfflineDAO.synchroProcess--;

                        try {
                            JSONObject json = new JSONObject(response);
                            if (!json.isNull("serial")) {
                                String serial = json.getString("serial");
                                // The row is deleted only when the reply's serial equals the
                                // stored one; a missing or different serial leaves it queued for
                                // the next pass.
                                if (offline.serial.equals(serial)) {
                                    OfflineDAO.kill(offline);
                                }
                            }
                        } catch (JSONException e) {
                        // A reply that is not valid JSON is raised as a RuntimeException from
                        // inside the callback; the row stays queued.
                        throw new RuntimeException("CB:10101 Błąd synchronizacji operacji offline");
                        }
                    }

                    @Override
                    public void handleError(int statusCode)
                    {
                        // On an HTTP error the row is left in the table and a toast is shown
                        // through the application context.
                        OfflineDAO.synchroProcess--;
                        Log.e("CobradorLog", "Błąd przesłania danych offline");
                        Toast.makeText(Utils.getContext(), "Błąd synchronizacji danych offline", Toast.LENGTH_SHORT).show();
                    }
                });
            }else if(offline.wersja.equals(2)){
                // API V2
                Request request = new Request();
                // The v2 request is rebuilt from stored fields: action is the URL, params the body
                // and httpMethod the verb.
                request.httpMethod = offline.httpMethod;
                request.apiUrl = offline.action;
                request.body = offline.params;

                CobradorApi2Client client2 = new CobradorApi2Client();
                client2.send(request, new ResponseHandler() {

                    @Override
                    public void handleResponse(ResponseInfo response) {
                        // Same handling as the v1 reply: decrement first, then delete on a
                        // matching serial.
                        OfflineDAO.synchroProcess--;
                        try {
                            JSONObject json = new JSONObject(response.response);
                            if (!json.isNull("serial")) {
                                String serial = json.getString("serial");
                                if (offline.serial.equals(serial)) {
                                    OfflineDAO.kill(offline);
                                }
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException("CB:20501 Błąd synchronizacji operacji offline");
                        }
                    }

                    @Override
                    public void handleException(ResponseInfo response)
                    {
                        OfflineDAO.synchroProcess--;
                        Log.e("COBRADOR", "Błąd przesłania danych offline");
                        Toast.makeText(Utils.getContext(), "Błąd synchronizacji danych offline (v2)", Toast.LENGTH_SHORT).show();
                    }

                });
            }
        }
    }

    /**
     * Usuwa daną operację offline
     */
    private static Boolean kill(Offline item)
    {
        DB db = new DB();
        // Runs the DELETE through db.query on the numeric id; it is called from the reply
        // callbacks above.
        return db.query(
                "DELETE FROM offline " +
                "WHERE id_offline = " + item.idOffline.toString() + " "
        );
    }


}
