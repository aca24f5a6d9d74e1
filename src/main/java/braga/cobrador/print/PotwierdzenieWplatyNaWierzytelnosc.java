/*
 * Prints the confirmation of a payment on a debt claim (Wierzytelnosc) and records it as a Paragon
 * tagged WPLATA_WIERZYTELNOSC. The payment arrives as a Wplata or is built by the second
 * constructor from an early-repayment operation. decorate reads client, company and numerUmowy
 * from the claim, builds the text and hashes it. It saves the text on the Paragon, then appends
 * the hash marker and feed lines for printing.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wierzytelnosc;
import braga.cobrador.model.Wplata;
import braga.cobrador.model.ops.SplataWczesniejszaOperacja;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PotwierdzenieWplatyNaWierzytelnosc extends BTWydruk {

	protected Wplata wplata;
	
	public PotwierdzenieWplatyNaWierzytelnosc(Wplata aWplata) {
		super();
		wplata = aWplata;
	}
	
	/**
	 * Fills only the claim, client and amount, the fields decorate needs; the amount is turned
	 * into a string so the same parsing path applies.
	 */
	public PotwierdzenieWplatyNaWierzytelnosc(SplataWczesniejszaOperacja sw) {
		super();
		wplata = new Wplata();
		wplata.wierzytelnosc = sw.wierzytelnosc;
		wplata.klient = sw.klient;
		wplata.kwotaWplaty = sw.kwotaWplaty.toString();
	}
	
	@Override
	public void decorate() {

		setNumerParagonu();
		
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date currentData = new Date(currentTime);
        // Must be non-null, because every client and company field below is read through it.
        Wierzytelnosc wierzytelnosc = wplata.wierzytelnosc;
        
		String content = "--------------------------------\n"
				+ UstawienieDAO.get("PARAGON_HEADER").wartosc  + "\n";
		
        content = content
				+ "Data: " + sdf.format(currentData) + "\n"
				+ "Numer paragonu:  " + paragonNumer + "\n\n"
				+ "Powierdzam przyjęcie wpłaty od: \n"
				+ wierzytelnosc.getKlient().imie + " " + wierzytelnosc.getKlient().nazwisko + " " + wierzytelnosc.getKlient().pesel + "\n\n"
				+ "Na kwotę: " + String.format("%.2f", Double.parseDouble(wplata.kwotaWplaty)) + " PLN\n\n"
				+ "Na rzecz: " + wierzytelnosc.getFirma().nazwaParagon + "\n\n"
				+ "Numer wierzytelności: " + wierzytelnosc.numerUmowy + "\n\n"
				+ "Przyjmujacy: " + Uzytkownik.getCurrentUser().pelnaNazwa + "\n\n"
				+ UstawienieDAO.get("PARAGON_FOOTER").wartosc + "\n";
        
        content = content + "--------------------------------" + "\n";
		
		// Hashed before the marker is added, so it matches printContent.
		String hash = getHashCode(content);
		
		Paragon paragon = new Paragon();
		paragon.numer = paragonNumer;
		paragon.numerKolejny = paragonNumerSekwencji;
		paragon.printContent = String.copyValueOf(content.toCharArray());
		paragon.hash = hash;
		paragon.kwota = wplata.kwotaWplaty;
		paragon.kodKlienta = wierzytelnosc.getKlient().kod;
		paragon.numerUmowy = wierzytelnosc.numerUmowy;
		paragon.dataWystawienia = sdf.format(currentData);
		paragon.tag= "WPLATA_WIERZYTELNOSC";
		
		content = content + "          #" + hash +"#";
		
		setContent(content + "\n\n\n\n");
        setParagon(paragon);
	}
}
