/*
 * Stores invoice records in the local SQLite table faktura, reads them back and downloads changes
 * from the server. Single invoices are written by save, which updates or inserts through
 * ContentValues depending on isFromDB. Downloaded batches are written by multipleUpdate with one
 * compiled INSERT OR REPLACE statement inside a transaction. synchronize reads the highest local
 * wersja, requests newer invoices, stores them and calls itself again until the response has no
 * faktura array. The static synchroProcess flag keeps a second loop from starting while one is
 * running. Read queries filter active invoices either by client code or by service id.
 */
package braga.cobrador.dao;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.db.DB;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Faktura;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Usluga;
import braga.cobrador.services.SynchronizeService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Operacje ogólne na obiektach faktura
 */
public class FakturaDAO {

	/**
	 * Set when synchronize starts and cleared by every branch of both callbacks; while it is true,
	 * synchronize returns immediately.
	 */
	private static boolean synchroProcess = false;

	/**
	 * Escapes the text form of any value as an SQL string literal; null becomes 'null'.
	 */
	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Pobiera dane faktury
	 */
	public static Faktura get(String idFaktura) {
		// A null id returns a blank Faktura for the sync code to fill in. Any other id must exist,
		// or retrive throws.
		if (idFaktura != null) {
			return (retrive(idFaktura));
		}
		return new Faktura();
	}

	/**
	 * Odczyt faktury z bazy
	 */
	private static Faktura retrive(String id) {
		DB db = new DB();
		String query = "SELECT * FROM faktura WHERE id_faktura = " + quote(id) + " ";
		db.query(query);
		if (!db.nextRecord()) {
			// No row raises BrakDanychException CB:10901.
			throw new BrakDanychException("CB:10901 Brak rekordu pozyczki o identyfikatorze: " + id);
		}

		Faktura faktura = setAllFromDB(db);
		db.close();
		return faktura;
	}

	/**
	 * Pobiera wszystkie pozycje tabeli Faktura z aktualnego kursora
	 * Zakładane jest że cursor jest ustawiony na wczytanym rekordzie
	 */
	private static Faktura setAllFromDB(DB db) {
		// Maps the row the cursor already points at. Most columns are read as text, and only
		// id_usluga is read as an int.
		Faktura fv = new Faktura();
		fv.idFaktura = db.f("id_faktura");
		fv.idFirma = db.f("id_firma");
		fv.kwotaDoZaplacenia = db.f("kwota_do_zaplacenia");
		fv.kwotaFaktury = db.f("kwota_faktury");
		fv.kwotaZaplacona = db.f("kwota_zaplacona");
		fv.kodKlienta = db.f("kod_klient");
		fv.numerFaktury = db.f("numer_faktury");
		fv.dataFaktury = db.f("data_faktury");
		fv.status = db.f("status");
		fv.wersja = db.f("wersja");
		fv.dataWystawienia = db.f("data_wystawienia");
		fv.numerKolejny = db.f("numer_kolejny");
		fv.idUsluga = db.fInt("id_usluga");
		fv.dataPlatnosci = db.f("data_platnosci");
		fv.pozycjeJson = db.f("pozycje_json");
		// Marks the object as stored, which sends save to the update branch and lets kill delete
		// it.
		fv.isFromDB = true;
		return fv;
	}

	/**
	 * Zapisuje nowo utworzoną lub zedytowaną fakturę
	 */
	public static Boolean save(Faktura faktura) {
		DB db = new DB();
		ContentValues cv = new ContentValues();
		cv.put("id_firma", faktura.idFirma);
		cv.put("kwota_do_zaplacenia", faktura.kwotaDoZaplacenia);
		cv.put("kwota_faktury", faktura.kwotaFaktury);
		cv.put("kwota_zaplacona", faktura.kwotaZaplacona);
		cv.put("kod_klient", faktura.kodKlienta);
		cv.put("numer_faktury", faktura.numerFaktury);
		cv.put("data_faktury", faktura.dataFaktury);
		cv.put("status", faktura.status);
		cv.put("wersja", faktura.wersja);
		cv.put("data_wystawienia", faktura.dataWystawienia);
		cv.put("numer_kolejny", faktura.numerKolejny);
		cv.put("id_usluga", faktura.idUsluga);
		cv.put("data_platnosci", faktura.dataPlatnosci);
		cv.put("pozycje_json", faktura.pozycjeJson);

		// For a stored invoice, id_faktura is left out of the values and used only in the WHERE
		// clause, so the key is not rewritten. For a new invoice it is added to the values and a
		// row is inserted.
		if (faktura.isFromDB) {
			return db.update("faktura", cv, "id_faktura = " + quote(faktura.idFaktura));
		} else {
			cv.put("id_faktura", faktura.idFaktura);
			return db.insert("faktura", cv);
		}
	}

	/**
	 * Zapisuje do bazy listę faktur
	 */
	public static void multipleUpdate(ArrayList<Faktura> fakturaList) {
		DB db = new DB();
		SQLiteStatement stat = db.compileStatement("INSERT OR REPLACE INTO faktura (id_faktura, id_firma, kwota_do_zaplacenia, kwota_faktury, kwota_zaplacona, "
				+ "kod_klient, numer_faktury, data_faktury, status, wersja, data_wystawienia, numer_kolejny, id_usluga, "
				+ "data_platnosci, pozycje_json) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		// Commits the whole list at once. An exception in any row skips setTransactionSuccessful,
		// so endTransaction rolls back every row in the batch.
		db.beginTransaction();
		try {

			for (Faktura faktura : fakturaList) {
				// Clears the previous invoice's values before binding the next one.
				stat.clearBindings();
				stat.bindString(1, faktura.idFaktura);
				stat.bindString(2, faktura.idFirma);
				stat.bindString(3, faktura.kwotaDoZaplacenia);
				stat.bindString(4, faktura.kwotaFaktury);
				stat.bindString(5, faktura.kwotaZaplacona);
				stat.bindString(6, faktura.kodKlienta);
				// numerFaktury and dataWystawienia may be null and are stored as SQL NULL. Every
				// other column goes through bindString, which throws on null and so aborts the
				// batch.
				if (faktura.numerFaktury == null) {
					stat.bindNull(7);
				} else {
					stat.bindString(7, faktura.numerFaktury);
				}
				stat.bindString(8, faktura.dataFaktury);
				stat.bindString(9, faktura.status);
				stat.bindString(10, faktura.wersja);
				if (faktura.dataWystawienia == null) {
					stat.bindNull(11);
				} else {
					stat.bindString(11, faktura.dataWystawienia);
				}
				stat.bindString(12, faktura.numerKolejny);
				// A missing service id is stored as an empty string, not NULL. Example: idUsluga
				// 42 is stored as "42", and null is stored as "".
				stat.bindString(13, (faktura.idUsluga == null) ? "" : faktura.idUsluga.toString());
				stat.bindString(14, faktura.dataPlatnosci);
				stat.bindString(15, faktura.pozycjeJson);
				stat.execute();
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			stat.close();
		}
	}

	/**
	 * Usuwa istniejącą fakturę z bazy
	 */
	public static Boolean kill(Faktura faktura) {
		DB db = new DB();
		boolean result = false;
		// Only invoices loaded from the database are deleted; otherwise false is returned and
		// nothing runs.
		if (faktura.isFromDB) { // faktura istniała w bazie i została znaleziona więc usuwamy ją
			result = db.delete("faktura", "id_faktura = " + quote(faktura.idFaktura));
		}
		return (result);
	}

	/**
	 * Zwraca tylko aktywne faktury wg klienta
	 */
	public static ArrayList<Faktura> getAllActiveByKlient(Klient klient) {
		ArrayList<Faktura> faktury = new ArrayList<Faktura>();
		// Active invoices for one client code, where status equals Faktura.AKTYWNA, ordered by
		// numer_faktury.
		String query = "SELECT * FROM faktura WHERE kod_klient = " + quote(klient.kod) + " ";
		query += "AND status = '" + Faktura.AKTYWNA + "' ";
		query += "ORDER BY numer_faktury";

		DB db = new DB();
		db.query(query);
		while (db.nextRecord()) {
			faktury.add(setAllFromDB(db));
		}
		return faktury;
	}

	/**
	 * Zwraca największą wersję faktury
	 */
	public static String getMaxFakturaVersion() {
		DB db = new DB();
		// max() always gives one row; an empty table yields NULL, which is replaced below.
		String query = "SELECT max(wersja) max_wersja " + "FROM faktura ";
		db.query(query);
		if (!db.nextRecord()) {
			throw new RuntimeException("CB:10902 Błąd synchronizacji tablicy faktura");
		}
		String maxWersja = db.f("max_wersja");
		db.close();
		// Fourteen zeros parse to 0 in synchronize, so the first request fetches every invoice.
		if (maxWersja == null) {
			maxWersja = "00000000000000";
		}
		return maxWersja;
	}

	/**
	 * Uruchamia synchronizację faktur
	 */
	public static void synchronize() {
		if (synchroProcess) {
			return;
		}
		synchroProcess = true;
		// The highest stored version becomes the starting point for the server request; example:
		// "00000000000000" becomes 0L.
		Long lastVersion = Long.parseLong(FakturaDAO.getMaxFakturaVersion());

		// utworzenie klienta API
		CobradorApiClient api = new CobradorApiClient();

		// The call returns before the response arrives, so the flag stays set until a callback
		// runs.
		api.getInvoceChanged(lastVersion, new HttpResponseHandler() {
			/**
			 * Odpowiedź z serwera
			 */
			@Override
			public void handleResponse(String response) {
				try {
					// parsowanie json
					JSONObject obj = new JSONObject(response);
					// Passes the server's remaining-items count to the sync statistics.
					SynchronizeService.updateFakturySyncStats(obj.getInt("pozostalo"));
					// przechodzimy do parsowania faktur w przypadku kiedy
					// istnieja
					if (!obj.isNull("faktura")) {
						ArrayList<Faktura> fakturyList = new ArrayList<Faktura>();

						JSONArray jsonFakturyList = obj.getJSONArray("faktura");
						for (int i = 0; i < jsonFakturyList.length(); i++) {
							JSONObject jsonFaktura = jsonFakturyList.getJSONObject(i);
							// utworzenie obiektu faktury
							Faktura faktura = FakturaDAO.get(null);
							// uzupełnienie danych
							faktura.idFaktura = jsonFaktura.getString("idFaktura");
							// The id comes from idFaktura, and updateFromJSON sets the other
							// fields on the blank object from get(null).
							faktura.updateFromJSON(jsonFaktura);
							// dodanie do listy zapisywanej do bazy
							fakturyList.add(faktura);
						}
						// The batch is saved before the flag is cleared. The recursive call then
						// starts from the new max wersja and fetches the next batch.
						FakturaDAO.multipleUpdate(fakturyList);
						synchroProcess = false;
						FakturaDAO.synchronize();
					} else {
						// No faktura array means nothing newer remains, so the count is set to 0
						// and the loop stops.
						SynchronizeService.updateFakturySyncStats(0);
						synchroProcess = false;
					}
				} catch (Throwable e) {
					// Any parse or save failure, including a rolled-back batch, stops the loop,
					// records telemetry and shows the offline toast.
					synchroProcess = false;
					Telemetry.telemetryException("FakturaOfflineSync", e);
					SynchronizeService.sendToast("CB:10903 Brak połączenia z Internetem");
				}
			}

			/**
			 * Handler błędu połączenia
			 */
			@Override
			public void handleError(int errorCode) {
				// A connection failure stops the loop the same way; the error code is not used.
				synchroProcess = false;
				SynchronizeService.sendToast("CB:10904 Brak połączenia z Internetem");
			}
		});
	}

	/**
	 * Zwraca tylko aktywne faktury wg usługi
	 */
	public static ArrayList<Faktura> getAllActiveByUsluga(Usluga usluga) {
		ArrayList<Faktura> faktury = new ArrayList<Faktura>();
		// Example: idUsluga 42 becomes '42'. Invoices saved with an empty id_usluga do not match
		// any service here.
		String query = "SELECT * FROM faktura WHERE id_usluga = " + quote(usluga.idUsluga) + " ";
		query += "AND status = '" + Faktura.AKTYWNA + "' ";
		query += "ORDER BY numer_faktury";

		DB db = new DB();
		db.query(query);
		while (db.nextRecord()) {
			faktury.add(setAllFromDB(db));
		}

		return faktury;
	}
}
