/*
 * Prints the confirmation of a service payment (WplataNaUsluge) received for the company
 * Firma.PARMAR_INKASO_SC and records it as a Paragon tagged WPLATA_USLUGA. decorate concatenates
 * the text and hashes it. It stores the text on the Paragon, then appends the hash marker and feed
 * lines for printing.
 */
package braga.cobrador.print;

import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Firma;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.WplataNaUsluge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PotwierdzenieWplatyNaUsluge extends BTWydruk {

	protected WplataNaUsluge wplata;
	
	public PotwierdzenieWplatyNaUsluge(WplataNaUsluge aWplata) {
		super();
		wplata = aWplata;
	}
	
	@Override
	public void decorate() {
		
		setNumerParagonu();
		
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date currentData = new Date(currentTime);
        // The payee is fixed by this lookup rather than taken from the payment.
        Firma firma = FirmaDAO.get(Firma.PARMAR_INKASO_SC);
        
		String content = "--------------------------------\n"
				+ UstawienieDAO.get("PARAGON_HEADER").wartosc  + "\n";
		
				
		content = content
				+ "Data: " + sdf.format(currentData) + "\n"
				+ "Numer paragonu:  " + paragonNumer + "\n\n"
				+ "Powierdzam przyjęcie wpłaty od: \n"
				+ wplata.getKlient().imie + " " + wplata.getKlient().nazwisko + " " + wplata.getKlient().pesel + "\n\n"
				+ "Na kwotę: " + String.format("%.2f", Double.parseDouble(wplata.kwotaWplaty)) + " PLN\n\n"
				+ "Na rzecz: " + firma.nazwaParagon + "\n\n"
				+ UstawienieDAO.get("PARAGON_FOOTER").wartosc + "\n";
		
		content = content + "--------------------------------" + "\n";
		
		// Hashed before the marker is appended, so it matches printContent.
		String hash = getHashCode(content);
		
		Paragon p = new Paragon();
		p.numer = paragonNumer;
		p.numerKolejny = paragonNumerSekwencji;
		p.printContent = String.copyValueOf(content.toCharArray());
		p.hash = hash;
		p.kwota = wplata.kwotaWplaty;
		p.kodKlienta = wplata.getKlient().kod;
		// No contract number applies here, so an empty string is stored.
		p.numerUmowy = "";
		p.dataWystawienia = sdf.format(currentData);
		p.tag = "WPLATA_USLUGA";
		
		content = content + "          #" + hash +"#";
		
		setContent(content + "\n\n\n\n");
        setParagon(p);
	}
	
	
}
