/*
 * Client record filled from server JSON by updateFromJSON and then read through small derived
 * views. These are a one-line postal address, an activity check against two status values, a
 * contact-data review check that compares dates as text, and a conversion into a
 * KsiazkaAdresowaType address book entry. The review check needs
 * dataAktualizacjiDanychKontaktowych and Utils.currentData() in one format whose text order
 * matches date order, since compareTo orders strings character by character.
 */
package braga.cobrador.model;

import braga.cobrador.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Klient  extends BaseModel {
	/**
	 * Both this value and STATUS_AKTYWNY_TYMCZASOWO make isActive return true; any other status,
	 * including STATUS_NIEAKTYWNY, makes it false.
	 */
	public static final String STATUS_AKTYWNY = "Aktywny";
	public static final String STATUS_AKTYWNY_TYMCZASOWO = "Tymczasowo aktywny";
	public static final String STATUS_NIEAKTYWNY = "Nieaktywny";
	
	public String kod;
	public String imie;
	public String nazwisko;
	public String pesel;
	public String kodPocztowy;
	public String miescowosc;
	public String ulica;
	public String numerDomu;
	public String numerLokalu;
	public String wersja;
	public String email;
	public String dataAktualizacjiDanychKontaktowych;
	public String nip;
	public String telefon;
	public String status;
	/**
	 * ID oddzialu
	 */
	public Integer idRegion;
	public Boolean czyMoznaPotwierdzicPapierowo = false;
	
	public String getEmailHitelbox() {
		return (kod + "@poczta.example").toLowerCase();
	}
	/**
	 * The ten keys from kod to wersja must be present, or getString throws JSONException and the
	 * remaining fields keep their previous values. The optional keys leave the current value
	 * untouched when absent. Key "miejscowosc" fills miescowosc and key "mobile" fills telefon.
	 */
	public void updateFromJSON(JSONObject jsonObject) throws JSONException{ 
		kod  = jsonObject.getString("kod");
		imie  = jsonObject.getString("imie");
		nazwisko  = jsonObject.getString("nazwisko");
		pesel  = jsonObject.getString("pesel");	    
		kodPocztowy  = jsonObject.getString("kodPocztowy");
		miescowosc  = jsonObject.getString("miejscowosc");
		ulica  = jsonObject.getString("ulica");
		numerDomu  = jsonObject.getString("numerDomu"); 
		numerLokalu  = jsonObject.getString("numerLokalu");
		wersja  = jsonObject.getString("wersja");
		if (jsonObject.has("email"))
			email = jsonObject.getString("email");
		if (jsonObject.has("mobile"))
			telefon = jsonObject.getString("mobile");
		if (jsonObject.has("dataAktualizacjiDanychKontaktowych"))
			dataAktualizacjiDanychKontaktowych = jsonObject.getString("dataAktualizacjiDanychKontaktowych");
		if (jsonObject.has("nip"))
			nip = jsonObject.getString("nip");
		if (jsonObject.has("status"))
			status = jsonObject.getString("status");
		if (jsonObject.has("czyMoznaPotwierdzicPapierowo"))
			czyMoznaPotwierdzicPapierowo = jsonObject.getBoolean("czyMoznaPotwierdzicPapierowo");
		
		if (jsonObject.has("idRegion"))
			idRegion = jsonObject.getInt("idRegion");
	}
	
	public String getAdres() {
		// A non-empty unit number follows the house number after a slash: house "5" with unit "2"
		// gives "5/2", while an empty unit gives just "5" with no trailing slash.
		if (numerLokalu.length() > 0)
			return String.format("%s %s/%s %s %s", ulica, numerDomu, numerLokalu, kodPocztowy, miescowosc);
		else
			return String.format("%s %s %s %s", ulica, numerDomu, kodPocztowy, miescowosc);
	}
	
	/**
	 * sprawdza czy dane kontaktowe klient wymagaja zaktualizowania - czyli czy trzeba spytac o dane kontaktowe
	 */	
	public boolean czyWymaganaWeryfikacjaDanychKontaktowych() {
		// pusty oddaje FALSE, bo nie ma podstaw do weryfikacji
		if (dataAktualizacjiDanychKontaktowych == null)
			return false;
			
		// jeżeli nastapila w dniu biezacym lub cofnieta to oddaje prawde bo trzeba aktualizowac
		return dataAktualizacjiDanychKontaktowych.compareTo(Utils.currentData()) <= 0?true:false;
	}
	
	public Boolean isActive() {
		// True only for the two active status strings; the comparison is exact and case-sensitive.
		return status.equals(STATUS_AKTYWNY) || status.equals(STATUS_AKTYWNY_TYMCZASOWO);
	}
	
	public KsiazkaAdresowaType getKsiazkaAdresowa() {
		// nip is not copied, and the entry's id, uid and creation date stay unset; nazwa joins
		// first and last name with one space.
		KsiazkaAdresowaType ksAdr = new KsiazkaAdresowaType();
		ksAdr.kodKlienta = kod;
		ksAdr.pesel = pesel;
		ksAdr.email = email;
		ksAdr.nazwa = imie + " " + nazwisko;
		ksAdr.telefon = telefon;
		ksAdr.adres = new AdresType();
		ksAdr.adres.kodPocztowy = kodPocztowy;
		ksAdr.adres.miejscowosc = miescowosc;
		ksAdr.adres.ulica = ulica;
		ksAdr.adres.numerLokalu = numerLokalu;
		ksAdr.adres.numerDomu = numerDomu;
		return ksAdr;
		
	}
}
