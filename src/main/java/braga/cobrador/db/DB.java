/*
 * Wraps one process-wide SQLite connection, opened lazily in write-ahead-logging mode, behind
 * per-instance helpers for running SQL, changing rows and reading results. The connection and the
 * open-cursor counter are static and shared by every instance, while each instance keeps its own
 * cursor. A read is a query with a select statement, then a nextRecord loop, reading columns by
 * name with f, fDouble, fLong or fInt between steps. Connection-level calls such as
 * compileStatement and beginTransaction expect an earlier query, insert, update or delete to have
 * opened the connection.
 */
package braga.cobrador.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import braga.cobrador.services.SynchronizeService;
import braga.cobrador.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class DB {

    private static final String DBFILE = "cobrador.db";

    /**
     * Static: opened once by connect and reused by all instances.
     */
    private static SQLiteDatabase connection;
    /**
     * Cursors opened by query minus those closed by close, counted across all instances and logged
     * on each change.
     */
    private static int cursorCount;

    /**
     * Result of this instance's most recent select, read by nextRecord and the column getters.
     */
    private Cursor cursor;

    private Map<String,String> params = new HashMap<String, String>();

    // =================================================================================================================
    // = Proste wykonanie zapytania
    // =================================================================================================================

    public void addParam(String key, String value){
        this.params.put(key, value);
    }

    public void clearParam(){
        this.params = new HashMap<String, String>();
    }

    /**
     * Returns false after a toast when execution fails, unlike delete, insert and update, which
     * throw; a failed connection still throws.
     */
    public Boolean query(String sql) {
        if (!this.connect()) {

            throw new RuntimeException("Błąd otwarcia połączenia do bazy danych");
        }
        try {
            // Chooses the call by first character: "select ..." goes to rawQuery and keeps a
            // cursor, while "UPDATE ..." or anything not starting with S, including leading
            // whitespace, runs through execSQL with no result.
            if (sql.toUpperCase().startsWith("S")) {
                cursor = connection.rawQuery(sql, null);
                cursorCount++;
                Log.i("CobradorLog","Otwieram cursor, jest: "+cursorCount);
            } else {
                connection.execSQL(sql);
            }
            return true;
        } catch (Throwable th) {
            SynchronizeService.sendToast("Wystąpił błąd dostepu do danych");

            return false;
        }
    }

    public Boolean delete(String table, String where) {
        if (!this.connect()) {
            throw new RuntimeException("Błąd otwarcia połączenia do bazy danych");
        }
        try {
            // where is raw SQL with no bound arguments; a null where deletes every row. As in
            // insert and update, a failure shows a toast and rethrows, so callers never see false.
            connection.delete(table,where,null);
            return true;
        } catch (Throwable th) {
            SynchronizeService.sendToast("Wystąpił błąd usuwania rekordu");

            throw new RuntimeException("Błąd dodania rekordu");
        }
    }

    public Boolean insert(String table, ContentValues values) {
        if (!this.connect()) {
            throw new RuntimeException("Błąd otwarcia połączenia do bazy danych");
        }
        try {
            // insertOrThrow raises on a constraint violation, which the catch turns into a toast
            // plus RuntimeException.
            connection.insertOrThrow(table,null,values);
            return true;
        } catch (Throwable th) {
            SynchronizeService.sendToast("Wystąpił błąd dodania rekordu");

            throw new RuntimeException("Błąd dodania rekordu");
        }
    }

    public Boolean update(String table, ContentValues values, String where) {
        if (!this.connect()) {
            throw new RuntimeException("Błąd otwarcia połączenia do bazy danych");
        }
        try {
            connection.update(table,values,where,null);
            return true;
        } catch (Throwable th) {
            SynchronizeService.sendToast("Wystąpił błąd zmiany rekordu");

            throw new RuntimeException("Błąd zmiany rekordu");
        }
    }

    // =================================================================================================================
    // = Inicjacja właściwa
    // =================================================================================================================

    private Boolean connect() {
        try {
            // Only the first successful call opens the file; later calls reuse the static handle.
            if (connection == null) {
                Log.i("CobradorLog", "Connection init");
                connection = Utils.getContext().openOrCreateDatabase(DBFILE, Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
            }
            return true;
        } catch (Throwable th) {
            // Failure is logged and shown as a toast, and the false result makes each public
            // caller throw.
            th.printStackTrace();
            Log.e("CobradorLog", th.getMessage());

            SynchronizeService.sendToast("Wystąpił błąd połączenia do danych");
            return false;
        }
    }

    public Boolean nextRecord() {
        // The cursor starts before the first row, so the first call moves onto it; false means no
        // rows remain and the cursor is closed, so column getters must not follow.
        boolean res = cursor.moveToNext();
        if (!res) {
            this.close();
        }
        return res;
    }

    public String f(String name) {
        // Reads a column of the current row by name; valid only after nextRecord returned true.
        return cursor.getString(cursor.getColumnIndex(name));
    }

    public Double fDouble(String name) {
        return cursor.getDouble(cursor.getColumnIndex(name));
    }

    public Long fLong(String name) {
        return cursor.getLong(cursor.getColumnIndex(name));
    }

    public Integer fInt(String name) {
        return cursor.getInt(cursor.getColumnIndex(name));
    }

    public SQLiteStatement compileStatement(String sql) {
        return connection.compileStatement(sql);
    }

    public void beginTransaction() {
        connection.beginTransaction();
    }

    public void setTransactionSuccessful() {
        connection.setTransactionSuccessful();
    }

    public void endTransaction() {
        connection.endTransaction();
    }

    public void close() {
        // Decrements the shared counter to match the increment in query; nextRecord also calls
        // this when rows run out.
        cursor.close();
        cursorCount--;
        Log.i("CobradorLog","Zamykam cursor, pozostało: "+cursorCount);
    }

    @Override
    protected void finalize() throws Throwable {
        // The instanceof test also excludes null; closing here does not change cursorCount.
        if ( cursor instanceof Cursor && !cursor.isClosed() ){
            cursor.close();
        }

        super.finalize();
    }
}
