/*
 * Keeps the logged-in user as a static instance built from the IDUSER, LOGIN, FULLNAME and TELEFON
 * settings, rebuilt once it is more than 10 seconds old by SystemClock.elapsedRealtime(). Login
 * seeds the instance from the typed name and then sends the authorisation request. Logout removes
 * the IS_LOGGED_IN setting and drops the instance, so the next read goes back to settings. The two
 * czyMozeZarejestrowacPrzekaz overloads check a day's cash transfers against the count, amount and
 * charge limits stored in settings.
 */
package braga.cobrador.model;

import android.os.SystemClock;
import android.widget.Toast;

import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.dao.PrzekazDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.AuthorizationException;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.utils.Utils;

public class Uzytkownik {

	/**
	 * Singleton
	 */
	private static Uzytkownik currentUser;
	/**
	 * Milliseconds since boot at the last rebuild; it is updated before the settings are read.
	 */
	private static long mLastAccessTime;

	public String idUzytkownik;
	public String pelnaNazwa;
	public String login;
	public String telefon;



	public static Uzytkownik getCurrentUser() {
		long clockTime = SystemClock.elapsedRealtime();

		// Example: a first read at 5,000 ms followed by one at 16,000 ms rebuilds, because 11,000
		// exceeds 10,000, while a read at 14,000 ms returns the cached instance.
		if (currentUser == null || (clockTime - mLastAccessTime)>10000) {
			mLastAccessTime = clockTime;
			// Cached only once every setting is read, so a missing one caches nothing.
			Uzytkownik uzytkownik = new Uzytkownik();
			uzytkownik.idUzytkownik = UstawienieDAO.get(Ustawienie.KLUCZ_IDUSER).wartosc;
			uzytkownik.login = UstawienieDAO.get(Ustawienie.KLUCZ_LOGIN).wartosc;
			uzytkownik.pelnaNazwa = UstawienieDAO.get(Ustawienie.KLUCZ_FULLNAME).wartosc;
			uzytkownik.telefon = UstawienieDAO.get(Ustawienie.KLUCZ_TELEFON).wartosc;
			currentUser = uzytkownik;
		}
		return currentUser;
	}

	/**
	 * Ustawia dummy obiekt.
	 * @param username
	 */
	public static void setCurrentUser(String username) {
		// An empty name throws AuthorizationException. A null name fails at equals with
		// NullPointerException, which the outer catch turns into AuthorizationException. If a
		// profile setting is missing, the user keeps the login and any fields read before the
		// failure, and a toast reports it.
		try {

			if (username.equals("")) throw new AuthorizationException();

			currentUser = new Uzytkownik();
			currentUser.login = username;
			try {
				currentUser.pelnaNazwa = UstawienieDAO.get(Ustawienie.KLUCZ_FULLNAME).wartosc;
				currentUser.idUzytkownik = UstawienieDAO.get(Ustawienie.KLUCZ_IDUSER).wartosc;
				currentUser.telefon = UstawienieDAO.get(Ustawienie.KLUCZ_TELEFON).wartosc;

			}
			catch(BrakDanychException e)
			{
				// Użytkownika nie ma w bazie 
				Toast.makeText(Utils.getContext(), "Brak danych - rozpoczynam synchronizację", Toast.LENGTH_LONG).show();
			}

		}
		catch(NullPointerException e)
		{
			throw new AuthorizationException();
		}
	}




	/**
	 * Ustawia usera i wysyła żądanie autoryzacji
	 * @param username
	 * @param password
	 * @param httprh
	 */
	public static void login(String username, String password, HttpResponseHandler httprh) {
		// This runs first, so a null or empty username throws before any request goes out; the
		// server's answer reaches httprh.
		setCurrentUser(username);
		final CobradorApiClient ac = new CobradorApiClient();
		ac.auth(username, password, httprh);

	}

	public static void hello(HttpResponseHandler httprh) {
		final CobradorApiClient ac = new CobradorApiClient();
		ac.hello("ApiCobrador ", httprh);
	}

	public static void logout() {
		try {
			// A missing flag is ignored, so logout also works when the flag was never set.
			UstawienieDAO.kill(UstawienieDAO.get(Ustawienie.KLUCZ_IS_LOGGED_IN));
		} catch (BrakDanychException e) {

		}
		currentUser = null;
	}

	/**
	 * Reports only whether getCurrentUser finishes without BrakDanychException, which happens when
	 * the user settings can be read or an instance is still cached; it does not look at
	 * IS_LOGGED_IN.
	 */
	public static boolean isLogIn() {
		try {
			getCurrentUser();
			return true;
		} catch (BrakDanychException e) {
			return false;
		}
	}

	/**
	 * Throws with a message at the first limit broken for the transfer's own date. The count check
	 * fails when the count is already at the maximum; the amount and charge checks fail when the
	 * total including this transfer is strictly above the limit. Example: with an amount limit of
	 * 1000 and 900 already registered, a new 100 gives 1000 and passes, while 101 throws. Limits
	 * are parsed as Integer here, so a decimal stored value throws NumberFormatException.
	 */
	public static void czyMozeZarejestrowacPrzekaz(CashTransferRequest cash) throws Exception {
		Integer ileJuzZarejestrowano = PrzekazDAO.getAllForData(cash.data).size();
		Integer maxZarejestrowac = Integer.parseInt(UstawienieDAO.get(Ustawienie.KLUCZ_CASH_TRANSFER_MAX_COUNT).wartosc);

		// 1.Sprawdz ograniczenie ilosciowe
		if(ileJuzZarejestrowano >= maxZarejestrowac) throw new Exception("Zarejestrowana maksymalną ilość przekazów na dziś");

		// 2.Sprawdz ograniczenie sumy przekazów
		Double sumaKwot = PrzekazDAO.getSumKwotaForData(cash.data);
		sumaKwot = sumaKwot + cash.kwota;
		Integer limitNaDziń = Integer.parseInt(UstawienieDAO.get(Ustawienie.KLUCZ_CASH_TRANSFER_MAX_AMOUNT).wartosc);
		if(sumaKwot > limitNaDziń) throw new Exception("Operacja nie możliwa do wykonania. Zarejestrowanie przekazu z podaną kwotą przekazu przekroczyło by dzienny limt.");

		// 3.Sprawdz ograniczenie sumy opłat za przekazy
		Double sumaOplat = PrzekazDAO.getSumOplataForData(cash.data);
		sumaOplat = sumaOplat + cash.oplata;
		Integer limitOplatNaDziń = Integer.parseInt(UstawienieDAO.get(Ustawienie.KLUCZ_CASH_TRANSFER_MAX_CHARGE).wartosc);
		if(sumaOplat > limitOplatNaDziń) throw new Exception("Operacja nie możliwa do wykonania. Zarejestrowanie przekazu z podaną opłatą za przekaz przekroczyło by dzienny limt.");

	}


	/**
	 * Today-only variant with no pending transfer. It uses >=, so it returns false as soon as a
	 * total reaches its limit, and it parses the limits as Double.
	 */
	public static Boolean czyMozeZarejestrowacPrzekaz() {

		// 1.Sprawdz ograniczenie ilosciowe
		Integer ileJuzZarejestrowano = PrzekazDAO.getAllForData(Utils.currentData()).size();
		Integer maxZarejestrowac = Integer.parseInt(UstawienieDAO.get(Ustawienie.KLUCZ_CASH_TRANSFER_MAX_COUNT).wartosc);
		if(ileJuzZarejestrowano >= maxZarejestrowac) return false;

		// 2.Sprawdz ograniczenie sumy przekazów
		Double sumaKwot = PrzekazDAO.getSumKwotaForData(Utils.currentData());
		Double limitNaDziń = Double.parseDouble(UstawienieDAO.get(Ustawienie.KLUCZ_CASH_TRANSFER_MAX_AMOUNT).wartosc);
		if(sumaKwot >= limitNaDziń) return false;

		// 3.Sprawdz ograniczenie sumy opłat za przekazy
		Double sumaOplat = PrzekazDAO.getSumOplataForData(Utils.currentData());
		Double limitOplatNaDziń = Double.parseDouble(UstawienieDAO.get(Ustawienie.KLUCZ_CASH_TRANSFER_MAX_CHARGE).wartosc);
		if(sumaOplat >= limitOplatNaDziń) return false;

		return true;
	}

}
