/*
 * Key-value setting record; the string constants name the keys the app stores and reads through
 * UstawienieDAO. Two static helpers read settings directly. One resolves the collecting company
 * from the stored company id. The other decides from the stored start and end timestamps whether
 * today's working day is open.
 */
package braga.cobrador.model;

import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.utils.Utils;

public class Ustawienie extends BaseModel {

	public static final String KLUCZ_TOKEN = "TOKEN";
	public static final String KLUCZ_NOWY_MIP_ENABLER = "NOWY_MIP_ENABLER";
	public static final String KLUCZ_STARY_MIP_ENABLER = "STARY_MIP_ENABLER";
	public static final String KLUCZ_FIREBASE = "FIREBASE";
	public static final String KLUCZ_LAST_DELETED_OBJECT_VERSION = "KLUCZ_LAST_DELETED_OBJECT_VERSION";
	public static final String KLUCZ_LOGIN = "LOGIN";
	public static final String KLUCZ_FULLNAME = "FULLNAME";
	public static final String KLUCZ_IDUSER = "IDUSER";
	public static final String KLUCZ_WERSJA = "WERSJA";
	public static final String KLUCZ_IDFIRMAINKASO = "IDFIRMAINKASO";
	public static final String KLUCZ_IS_LOGGED_IN = "IS_LOGGED_IN";
	public static final String KLUCZ_TELEFON = "TELEFON";
	public static final String KLUCZ_EODNOWIENIA_WLACZONE = "EODNOWIENIA_WLACZONE";
	public static final String KLUCZ_AML_WLACZONE = "AML";
	public static final String KLUCZ_DATA_ROZPOCZETEGO_DNIA = "DATA_ROZPOCZETEGO_DNIA";
	public static final String KLUCZ_DATA_ZAKONCZONEGO_DNIA = "DATA_ZAKONCZONEGO_DNIA";
	public static final String KLUCZ_PREWENTKA_SEQUENCE_NUMBER = "PREWENTKA_SEQUENCE_NUMBER";
	public static final String KLUCZ_PARAGON_SEQUENCE_NUMBER = "PARAGON_SEQUENCE_NUMBER";
	public static final String KLUCZ_PRZEKAZ_SEQUENCE_NUMBER = "PRZEKAZ_SEQUENCE_NUMBER";
	public static final String KLUCZ_BRAK_WYPLATY_BEZ_OFERTY = "BRAK_WYPLATY_BEZ_OFERTY";
	public static final String KLUCZ_MAKSYMALNY_PROCENT_OPLATY_WARTOSCI_PRZEKAZU = "MAKSYMALNY_PROCENT_OPLATY_WARTOSCI_PRZEKAZU";
	public static final String KLUCZ_CASH_TRANSFER_MAX_COUNT = "CASH_TRANSFER_MAX_COUNT"; // maksymalna ilość przekazów na dzień
	public static final String KLUCZ_CASH_TRANSFER_MAX_AMOUNT = "CASH_TRANSFER_MAX_AMOUNT"; // maksymalna kwota na dzień
	public static final String KLUCZ_CASH_TRANSFER_MAX_CHARGE = "CASH_TRANSFER_MAX_CHARGE"; //maksymalna kwota opłat na dzień
	public static final String KLUCZ_WPLATY_NA_MIP_NA_MOBILU = "WPLATY_NA_MIP_NA_MOBILU";
	public static final String KLUCZ_KARENCJA_POWIAZANIA_KAPITALOWE = "KARENCJA_POWIAZANIA_KAPITALOWE";
	public static final String KLUCZ_TRYB_UZYCIA_SAMOCHODU = "TRYB_UZYCIA_SAMOCHODU";
	public static final String KLUCZ_PARAGON_HEADER = "PARAGON_HEADER";
	public static final String KLUCZ_PARAGON_FOOTER = "PARAGON_FOOTER";
	public static final String KLUCZ_STAN_LICZNIKA_SAMOCHODU = "STAN_LICZNIKA_SAMOCHODU";
	public static final String KLUCZ_FAKTURA_SEQUENCE_NUMBER = "FAKTURA_SEQUENCE_NUMBER";
	public static final String KLUCZ_FAKTURA_ROK_NUMERU = "FAKTURA_ROK_NUMERU";
	public static final String KLUCZ_POTWIERDZANIE_DANYCH_KONTAKTOWYCH_KLIENTA =  "POTWIERDZANIE_DANYCH_KONTAKTOWYCH_KLIENTA";

	/**
	 * The value is always text, so numeric settings such as the transfer limits are parsed by
	 * their callers.
	 */
	public String klucz;
	public String wartosc;

	/**
	 * Nothing here catches a failure, so whatever UstawienieDAO.get does for a missing
	 * IDFIRMAINKASO key reaches the caller before any company lookup.
	 */
	static public Firma getFirmaInkasencka() {
		Ustawienie ustawienie = UstawienieDAO.get(Ustawienie.KLUCZ_IDFIRMAINKASO);
		return FirmaDAO.get(ustawienie.wartosc);
	}

	/**
	 * Returns true only when the start timestamp falls on today's date and either no end is stored
	 * or the end does not sort after the start. The literal text "null" marks an unset timestamp,
	 * and a BrakDanychException from either lookup gives false.
	 */
	static public Boolean czyRozpoczetyDzien() {
		try {
			String d = Utils.currentData();
			String s = UstawienieDAO.get(KLUCZ_DATA_ROZPOCZETEGO_DNIA).wartosc;
			if (s.equals("null")){
				return false;
			}

			// Only the first ten characters of the start value are compared with
			// Utils.currentData(), so the stored value must begin with the date in that same form.
			// A shorter value makes substring throw, and that is not caught here.
			if (d.equals(s.substring(0, 10))) {
				String e = UstawienieDAO.get(KLUCZ_DATA_ZAKONCZONEGO_DNIA).wartosc;
				if (e.equals("null")){
					return true;
				}

				// This is a plain string comparison, so both timestamps must share one fixed
				// format in which text order matches time order. An end sorting after the start
				// means the day was closed, and equal values count as still open.
				if (s.compareTo(e) < 0) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} catch (BrakDanychException e) {
			return false;
		}
	}
}
