/*
 * Stores and reads subscription records in the local SQLite table abonament, and downloads changes
 * to them from the server. Reads run a DB query and turn the current row into an Abonament with
 * setAllFromDB. Writes go through one compiled INSERT OR REPLACE statement inside a transaction.
 * synchronize reads the highest local wersja, asks the API for changes after it, saves the
 * returned batch and then calls itself again, so batches keep arriving until a response has no
 * abonament array. The static synchroProcess flag ties these calls together.
 */
package braga.cobrador.dao;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import braga.cobrador.comm.CobradorApi2Client;
import braga.cobrador.comm.ResponseHandler;
import braga.cobrador.comm.ResponseInfo;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.db.DB;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Abonament;
import braga.cobrador.model.Klient;
import braga.cobrador.services.SynchronizeService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Operacje ogólne na obiektach abonament
 */
public class AbonamentDAO {

	/**
	 * Set when synchronize starts and cleared on each exit path of its callbacks; while it is
	 * true, further synchronize calls return at once.
	 */
	private static boolean synchroProcess = false;

	// W klasie jest tylko sama statyka
	private AbonamentDAO() {
	}

	/**
	 * String.valueOf runs before escaping, so a null value becomes the quoted literal 'null', not
	 * SQL NULL.
	 */
	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Pobiera dane Abonamentu
	 */
	public static Abonament get(Integer idAbonament) {
		// A null id gives a fresh, empty Abonament that synchronize fills from JSON. A non-null id
		// must match a stored row, or retrive throws.
		if (idAbonament != null) {
			return (retrive(idAbonament));
		}
		return new Abonament();
	}

	/**
	 * Odczyt abonamentu z bazy
	 */
	private static Abonament retrive(Integer id) {
		DB db = new DB();
		String query = "SELECT * FROM abonament WHERE id_abonament = '" + id + "' ";
		db.query(query);
		// No matching row raises BrakDanychException CB:12201.
		if (!db.nextRecord()) {
			throw new BrakDanychException("CB:12201 Brak rekordu Abonamentu o identyfikatorze: " + id);
		}

		Abonament abonament = setAllFromDB(db);
		db.close();
		return abonament;
	}

	public static String getMaxAbonamentVersion() {
		DB db = new DB();
		// max() returns one row even on an empty table, with a NULL value, so nextRecord fails
		// only when the query itself gives no row.
		String query = "SELECT max(wersja) max_wersja " + "FROM abonament ";
		db.query(query);
		if (!db.nextRecord()) {
			throw new RuntimeException("CB:12202 Błąd synchronizacji tablicy abonament");
		}
		String maxWersja = db.f("max_wersja");
		db.close();
		// An empty table yields fourteen zeros, which synchronize parses to 0, so the first
		// request asks for every change after version 0.
		if (maxWersja == null) {
			maxWersja = "00000000000000";
		}
		return maxWersja;
	}

	/**
	 * Pobiera wszystkie pozycje tabeli Abonament z aktualnego kursora
	 * Zakładane jest że cursor jest ustawiony na wczytanym rekordzie
	 */
	private static Abonament setAllFromDB(DB db) {
		// The caller must already have moved the cursor onto a row with nextRecord. isFromDB =
		// true is what lets kill delete this object later.
		Abonament abonament = new Abonament();
		abonament.idAbonament = db.fLong("id_abonament");
		abonament.idProdukt = db.fInt("id_produkt");
		abonament.kodKlienta = db.f("kod_klienta");
		abonament.numerUmowy = db.f("numer_umowy");
		abonament.dataUruchomienia = db.f("data_uruchomienia");
		abonament.idFirma = db.fInt("id_firma");
		abonament.wersja = db.fLong("wersja");
		abonament.status = db.f("status");
		abonament.kwotaWymagana = db.fDouble("kwota_wymagana");
		abonament.pozostaloDoZaplacenia = db.fDouble("kwota_pozostalo");
		abonament.isFromDB = true;
		return abonament;
	}

	/**
	 * Zapisuje by dodać lub uakutalnić listę otrzymanych abonamentów
	 */
	public static void multipleUpdate(ArrayList<Abonament> abonamentList) {
		DB db = new DB();
		// The statement is compiled once and rebound for each row. INSERT OR REPLACE lets one
		// statement add new subscriptions and overwrite rows that clash on a unique constraint.
		SQLiteStatement stat = db.compileStatement("INSERT OR REPLACE INTO abonament (id_abonament, id_produkt, kod_klienta, numer_umowy, data_uruchomienia, "
				+ "id_firma, wersja, status, kwota_wymagana, kwota_pozostalo) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		// If any bind or execute throws, setTransactionSuccessful is skipped and endTransaction in
		// finally rolls back the whole batch.
		db.beginTransaction();
		try {

			for (Abonament a : abonamentList) {
				// Drops the previous row's values so no parameter carries over.
				stat.clearBindings();
				stat.bindLong(1, a.idAbonament);
				stat.bindLong(2, a.idProdukt);
				// bindString rejects null, so kodKlienta, numerUmowy, dataUruchomienia and status
				// must be non-null, or the batch rolls back.
				stat.bindString(3, a.kodKlienta);
				stat.bindString(4, a.numerUmowy);
				stat.bindString(5, a.dataUruchomienia);
				stat.bindLong(6, a.idFirma);
				stat.bindLong(7, a.wersja);
				stat.bindString(8, a.status);
				stat.bindDouble(9, a.kwotaWymagana);
				stat.bindDouble(10, a.pozostaloDoZaplacenia);
				stat.execute();
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			stat.close();
		}
	}

	/**
	 * Usuwa istniejący Abonament z bazy
	 */
	public static Boolean kill(Abonament abonament) {
		DB db = new DB();
		boolean result = false;
		// abonament istniał w bazie i został znaleziony więc usuwamy go
		if (abonament.isFromDB) {
			// The delete runs only for objects loaded from the database; a new object returns
			// false without touching the table.
			result = db.delete("abonament", "id_abonament = '" + abonament.idAbonament + "'");
		}
		return (result);
	}

	/**
	 * Zwraca tylko aktywne Abonamenty wg klienta
	 */
	public static ArrayList<Abonament> getAllActiveByKlient(Klient klient) {
		ArrayList<Abonament> abonamenty = new ArrayList<Abonament>();

		// The client code is escaped by quote. Only rows whose status equals Abonament.AKTYWNY are
		// kept, ordered by data_uruchomienia.
		String query = "SELECT * FROM abonament WHERE kod_klienta = " + quote(klient.kod) + " ";
		query += "AND status = '" + Abonament.AKTYWNY + "' ";
		query += "ORDER BY data_uruchomienia ";

		DB db = new DB();
		db.query(query);
		while (db.nextRecord()) {
			abonamenty.add(setAllFromDB(db));
		}

		return abonamenty;
	}

	/**
	 * Uruchamia synchronizację abonamentów
	 */
	public static void synchronize() {
		if (synchroProcess) {
			return;
		}
		synchroProcess = true;
		// Example: "00000000000000" parses to 0L; this is the version sent to the server.
		Long lastVersion = Long.parseLong(AbonamentDAO.getMaxAbonamentVersion());
		Log.d("CobradorLog", "A: " + lastVersion);

		// utworzenie klienta API
		CobradorApi2Client api = new CobradorApi2Client();

		// The request is asynchronous, so the flag stays set until one of the two callbacks clears
		// it.
		api.getAbonamentChanged(lastVersion, new ResponseHandler() {

			/**
			 * Odpowiedź z serwera
			 */
			@Override
			public void handleResponse(ResponseInfo response) {
				try {
					// parsowanie json
					JSONObject obj = new JSONObject(response.response);
					// Reports the server's count of remaining items before the batch is parsed.
					SynchronizeService.updateAbonamentsSyncStats(obj.getInt("pozostalo"));

					// przechodzimy do parsowania abonamentów w przypadku kiedy
					// istnieja
					if (!obj.isNull("abonament")) {
						ArrayList<Abonament> list = new ArrayList<Abonament>();
						JSONArray jsonAbonamentList = obj.getJSONArray("abonament");
						for (int i = 0; i < jsonAbonamentList.length(); i++) {
							JSONObject jsonAbonament = jsonAbonamentList.getJSONObject(i);
							// utworzenie obiektu abonamentu
							Abonament abonament = AbonamentDAO.get(null);
							// uzupełnienie danych
							abonament.idAbonament = jsonAbonament.getLong("idAbonament");
							// get(null) supplied an empty object, the id was set from idAbonament,
							// and updateFromJSON fills in the remaining fields.
							abonament.updateFromJSON(jsonAbonament);
							list.add(abonament);
						}
						// After the batch is saved the flag is cleared so the recursive call is
						// not blocked. That call reads the now higher max wersja and fetches the
						// next batch.
						AbonamentDAO.multipleUpdate(list);
						synchroProcess = false;
						AbonamentDAO.synchronize();
					} else {
						// No abonament array means the server has nothing newer, so the remaining
						// count is reset to 0 and the loop ends.
						SynchronizeService.updateAbonamentsSyncStats(0);
						synchroProcess = false;
					}
				} catch (Throwable e) {
					// Any failure while parsing or saving, including a rolled-back batch, ends the
					// loop. It records telemetry and shows the offline toast.
					synchroProcess = false;
					Telemetry.telemetryException("AbonamentsOfflineSync", e);
					SynchronizeService.sendToast("CB:12203 Brak połączenia z Internetem");
				}

			}

			/**
			 * Handler błędu połączenia
			 */
			@Override
			public void handleException(ResponseInfo responseInfo) {
				// A connection error also clears the flag so a later synchronize can start again.
				synchroProcess = false;
				SynchronizeService.sendToast("CB:12204 Brak połączenia z Internetem");

			}
		});
	}
}
