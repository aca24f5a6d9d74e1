/*
 * Stores, reads and deletes company records in the local SQLite table firma. synchronize reads the
 * highest local wersja and makes one request for newer companies. For each returned company it
 * loads the stored row if there is one, updates it from JSON, then saves it if available or
 * deletes it if not. Rows are written one by one with no enclosing transaction.
 * getFirmaHavingUslugi joins the usluga table to find companies where a client still owes money,
 * then reloads each full record through getByID on a separate DB object.
 */
package braga.cobrador.dao;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.db.DB;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Firma;
import braga.cobrador.model.Klient;
import braga.cobrador.services.SynchronizeService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirmaDAO {
    // W klasie jest tylko sama statyka
    private FirmaDAO() {
    }

    /**
     * String.valueOf runs first, so null is quoted as 'null'.
     */
    private static String quote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Pobiera dane firmy o id
     */
    public static Firma get(String idFirma) {
        // A null id gives a new, unsaved Firma; any other id must exist, or retrive throws.
        if (idFirma != null) {
            return (retrive(idFirma));
        }
        return new Firma();
    }

    /**
     * Odczyt firmy z bazy
     */
    private static Firma retrive(String id) {
        Firma firma;
        DB db = new DB();

        String query = "SELECT * FROM firma WHERE id_firma = " + quote(id) + " ";
        db.query(query);

        // No matching row raises BrakDanychException CB:10301, which synchronize catches to tell
        // new companies from stored ones.
        if (!db.nextRecord()) {
            throw new BrakDanychException("CB:10301 Brak rekordu firmy o identyfikatorze: " + id);
        }
        firma = setAllFromDB(db);
        db.close();
        return firma;
    }

    /**
     * Uruchamia synchronizację firm
     */
    public static void synchronize() {

        DB db = new DB();
        String query = "SELECT max(wersja) max_wersja " + "FROM firma ";
        db.query(query);
        // max() returns one row even for an empty table; failing here means the query gave no row,
        // and only a toast is shown.
        if (db.nextRecord()) {
            String wersja = db.f("max_wersja");
            db.close();
            // An empty table gives NULL, treated as version 0, so every company is requested.
            if (wersja == null) {
                wersja = "0";
            }
            Long lastVersion = Long.parseLong(wersja);

            // utworzenie klienta API
            CobradorApiClient api = new CobradorApiClient();

            // A single request is made. Unlike the invoice and subscription sync, the response is
            // processed once and nothing asks for more.
            api.getCompany(lastVersion, new HttpResponseHandler() {
                /**
                 * Odpowiedź z serwera
                 */
                @Override
                public void handleResponse(String response) {
                    try {
//                      parsowanie json
                        JSONObject obj = new JSONObject(response);

//                      przechodzimy do parsowania firm w przypadku kiedy istnieja
                        if (!obj.isNull("firma")) {
                            JSONArray firmy = obj.getJSONArray("firma");
                            for (int i = 0; i < firmy.length(); i++) {
                                JSONObject jsonFirma = firmy.getJSONObject(i);
                                Firma firma;

//                          utworzenie obiektu firmy, sprawdzanie czy istnieje w bazie
                                try {
                                    // Any exception from get, including the missing-row case, is
                                    // treated as "not stored yet". A blank Firma is then built
                                    // with the server id, so save takes the insert path.
                                    firma = get(jsonFirma.getString("idFirma"));
                                } catch (Exception ex) {
                                    firma = get(null);
                                    firma.idFirma = jsonFirma.getString("idFirma");
                                }
//                              uzupełnienie danych firmy i zapis do bazy lub usunięcie niedostępnej
                                firma.updateFromJSON(jsonFirma);
                                // Unavailable companies are deleted. If such a company was never
                                // stored, kill sees isFromDB false and does nothing, so it is
                                // simply skipped.
                                if (firma.dostepna) {
                                    save(firma);
                                } else {
                                    kill(firma);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // An exception stops the loop partway. Companies handled before it stay
                        // saved, because each save or kill runs on its own.
                        Telemetry.telemetryException("FirmaOfflineSync", e);
                        SynchronizeService.sendToast("CB:10302 Brak połączenia z Internetem");
                    }
                }

                /**
                 * Handler błędu połączenia
                 */
                @Override
                public void handleError(int errorCode) {
                    // The error code is ignored and only the offline toast is shown.
                    SynchronizeService.sendToast("CB:10303 Brak połączenia z Internetem");
                }
            });
        } else {
            SynchronizeService.sendToast("CB:10304 Błąd synchronizacji danych firm");
        }
    }

    /**
     * Pobiera wszystkie pozycje tabeli Firma z aktualnego kursora
     * NIE modyfikuje kursora. Zakładane jest że cursor jest ustawiony na wczytanym rekordzie
     */
    private static Firma setAllFromDB(DB db) {
        Firma firma = new Firma();
        firma.idFirma = db.f("id_firma");
        firma.nazwa = db.f("nazwa");
        firma.wersja = db.f("wersja");
        firma.nazwaParagon = db.f("nazwa_paragon");
        // save writes czy_kapitalowa as "1" or "0", so only 1 reads back as true.
        firma.czyKapitalowa = db.fLong("czy_kapitalowa") == 1;
        firma.kodPocztowy = db.f("kod_pocztowy");
        firma.miejscowosc = db.f("miejscowosc");
        firma.ulica = db.f("ulica");
        firma.numerDomu = db.f("numer_domu");
        firma.numerLokalu = db.f("numer_lokalu");
        firma.nip = db.f("nip");
        firma.adres = db.f("adres");
        firma.telefon = db.f("telefon");
        firma.email = db.f("email");
        // Marks the object as stored, so save updates it and kill may delete it.
        firma.isFromDB = true;
        return firma;
    }

    /**
     * Wyciąga firmę z aktualnego rekordu powinna istnieć w bazie danych
     */
    private static Firma getByID(DB db) {
        // Takes id_firma from the caller's current row and queries through a second DB object, so
        // the caller's cursor is not moved. If no row is found, an empty Firma with isFromDB unset
        // is returned.
        String id = db.f("id_firma");
        Firma firma = new Firma();
        String query = "SELECT * FROM firma " + "WHERE id_firma= " + quote(id) + " ";
        DB db2 = new DB();
        db2.query(query);
        if (db2.nextRecord()) {
            firma = setAllFromDB(db2);
        }
        return firma;
    }

    /**
     * Zapisuje firmę by dodać lub uakutalnić
     */
    public static Boolean save(Firma firma) {
        DB db = new DB();

        ContentValues cv = new ContentValues();
        cv.put("nazwa", firma.nazwa);
        cv.put("wersja", firma.wersja);
        cv.put("nazwa_paragon", firma.nazwaParagon);
        // Booleans are stored as "1" or "0", the values setAllFromDB compares against.
        cv.put("czy_kapitalowa", firma.czyKapitalowa ? "1" : "0");
        cv.put("kod_pocztowy", firma.kodPocztowy);
        cv.put("miejscowosc", firma.miejscowosc);
        cv.put("ulica", firma.ulica);
        cv.put("numer_domu", firma.numerDomu);
        cv.put("numer_lokalu", firma.numerLokalu);
        cv.put("nip", firma.nip);
        cv.put("adres", firma.adres);
        cv.put("telefon", firma.telefon);
        cv.put("email", firma.email);

        Boolean result;
        // Stored companies are updated by their quoted id, leaving id_firma out of the values. New
        // ones get id_firma added and are inserted.
        if (firma.isFromDB) {
            result = db.update("firma", cv, "id_firma = " + quote(firma.idFirma) + " ");
        } else {
            cv.put("id_firma", firma.idFirma);
            result = db.insert("firma", cv);
        }
        return result;
    }

    /**
     * Usuwa istniejącą firmę z bazy
     */
    public static Boolean kill(Firma firma) {
        boolean result = false;
        if (firma.isFromDB) { // firma istniała w bazie i została znaleziona więc usuwamy ja
            // The delete runs as raw SQL through db.query, and its return value is passed back as
            // the result.
            String query = "DELETE FROM firma WHERE id_firma = " + quote(firma.idFirma) + " ";
            DB db = new DB();
            result = db.query(query);
        }
        return (result);
    }

    /**
     * Generuje listę wszystkich firm
     */
    public static ArrayList<Firma> getAllSorted() {
        ArrayList<Firma> allFirma = new ArrayList<Firma>();
        // Returns every stored company ordered by nazwa, including one with an empty or missing
        // name.
        String query = "SELECT * FROM firma " + "ORDER BY nazwa";
        DB db = new DB();
        db.query(query);
        while (db.nextRecord()) {
            allFirma.add(setAllFromDB(db));
        }
        return allFirma;
    }

    /**
     * Generuje listę firm, w których klient ma usługi z pozostałą kwotą do zapłaty, bez dubli
     */
    public static ArrayList<Firma> getFirmaHavingUslugi(Klient k) {
        ArrayList<Firma> allFirma = new ArrayList<Firma>();
        // unikamy dubli przez grupowanie po id firmy
        String query = "SELECT usluga.id_firma, firma.nazwa ";
        query += " FROM usluga ";
        query += " INNER JOIN firma ON  usluga.id_firma=firma.id_firma ";
        query += " WHERE usluga.kod_klienta  = " + quote(k.kod) + " ";
        // Only services with an amount still due count; a company whose services are all paid is
        // left out.
        query += " AND  usluga.kwota_brutto_pozostalo >0 ";
        query += " GROUP  BY usluga.id_firma ";
        query += " ORDER BY firma.nazwa ASC";

        DB db = new DB();
        db.query(query);
        while (db.nextRecord()) {
            // The grouped row holds only id_firma and nazwa, so each company is reloaded in full
            // by getByID.
            allFirma.add(getByID(db));
        }
        return allFirma;
    }
}
