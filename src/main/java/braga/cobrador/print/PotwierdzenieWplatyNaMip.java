/*
 * Prints the confirmation of a money-transfer payment (WplataNaUsluge) received for the company
 * Firma.MIP and records it as a Paragon tagged WPLATA_USLUGA. decorate concatenates the text
 * directly and shows both the transfer value and the fee. It then hashes the finished text and
 * stores it on the Paragon, and only afterwards adds the hash marker and feed lines for printing.
 */
package braga.cobrador.print;

import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Firma;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.WplataNaUsluge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PotwierdzenieWplatyNaMip extends BTWydruk {

	protected WplataNaUsluge wplata;
	
	public PotwierdzenieWplatyNaMip(WplataNaUsluge aWplata) {
		super();
		wplata = aWplata;
	}
	
	@Override
	public void decorate() {
		
		setNumerParagonu();
		
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date currentData = new Date(currentTime);
        // Looked up each time decorate runs; only its nazwaParagon is printed.
        Firma firma = FirmaDAO.get(Firma.MIP);
        
		String content = "--------------------------------\n"
				+ UstawienieDAO.get("PARAGON_HEADER").wartosc  + "\n";
		
				
		content = content
				+ "Data: " + sdf.format(currentData) + "\n"
				+ "Numer paragonu:  " + paragonNumer + "\n\n"
				+ "Potwierdzam przyjęcie Przekazu Pieniężnego Express od: \n"
				+ wplata.getKlient().imie + " " + wplata.getKlient().nazwisko + " " + wplata.getKlient().pesel + "\n\n"
				+ "Wartość przekazu: " + String.format("%.2f", Double.parseDouble(wplata.kwotaPrzekazu)) + " PLN\n\n"
				+ "Opłata: " + String.format("%.2f", Double.parseDouble(wplata.kwotaWplaty)) + " PLN\n\n"
				+ firma.nazwaParagon + "\n\n"
				+ "Przyjmujacy: " + Uzytkownik.getCurrentUser().pelnaNazwa + "\n\n"
				+ UstawienieDAO.get("PARAGON_FOOTER").wartosc + "\n";
		
		content = content + "--------------------------------" + "\n";
		
		String hash = getHashCode(content);
		
		Paragon p = new Paragon();
		p.numer = paragonNumer;
		p.numerKolejny = paragonNumerSekwencji;
		p.printContent = String.copyValueOf(content.toCharArray());
		p.hash = hash;
		// Only the fee is stored as the receipt amount; kwotaPrzekazu appears on the printout
		// alone.
		p.kwota = wplata.kwotaWplaty;
		p.kodKlienta = wplata.getKlient().kod;
		// No contract number applies to this payment type, so an empty string is stored.
		p.numerUmowy = "";
		p.dataWystawienia = sdf.format(currentData);
		p.tag = "WPLATA_USLUGA";
		
		content = content + "          #" + hash +"#";
		
		setContent(content + "\n\n\n\n");
        setParagon(p);
	}
	
	
}
