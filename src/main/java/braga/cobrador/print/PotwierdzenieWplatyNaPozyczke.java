/*
 * Prints the confirmation of a payment on a loan (Pozyczka) and records it as a Paragon tagged
 * WPLATA_POZYCZKA. The payment comes either directly as a Wplata or is assembled by the second
 * constructor from an early-repayment operation. decorate takes client, company and contract
 * number from the loan, builds the text and hashes it. It stores the text with the Paragon, then
 * appends the hash marker and feed lines for printing.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wplata;
import braga.cobrador.model.ops.SplataWczesniejszaOperacja;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PotwierdzenieWplatyNaPozyczke extends BTWydruk {

	protected Wplata wplata;
	
	public PotwierdzenieWplatyNaPozyczke(Wplata aWplata) {
		super();
		wplata = aWplata;
	}
	
	/**
	 * Copies only the loan, client and amount into a fresh Wplata, which is all decorate reads;
	 * the amount becomes a string so decorate parses it like any other payment.
	 */
	public PotwierdzenieWplatyNaPozyczke(SplataWczesniejszaOperacja sw) {
		super();
		wplata = new Wplata();
		wplata.pozyczka = sw.pozyczka;
		wplata.klient = sw.klient;
		wplata.kwotaWplaty = sw.kwotaWplaty.toString();
	}
	
	@Override
	public void decorate() {
		
		// Must come first: paragonNumer and paragonNumerSekwencji are read below.
		setNumerParagonu();
		
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date currentData = new Date(currentTime);
        // Client, company and contract number are all read through the loan, so it must be set on
        // the payment.
        Pozyczka p = wplata.pozyczka;
        
		String content = "--------------------------------\n"
				+ UstawienieDAO.get("PARAGON_HEADER").wartosc  + "\n";
		
				
		content = content
				+ "Data: " + sdf.format(currentData) + "\n"
				+ "Numer paragonu:  " + paragonNumer + "\n\n"
				+ "Powierdzam przyjęcie wpłaty od: \n"
				+ p.getKlient().imie + " " + p.getKlient().nazwisko + " " + p.getKlient().pesel + "\n\n"
				+ "Na kwotę: " + String.format("%.2f", Double.parseDouble(wplata.kwotaWplaty)) + " PLN\n\n"
				+ "Na rzecz: " + p.getFirma().nazwaParagon + "\n\n"
				+ "Numer umowy: " + p.numerUmowy + "\n\n"
				+ "Przyjmujący: " + Uzytkownik.getCurrentUser().pelnaNazwa + "\n\n"
				+ UstawienieDAO.get("PARAGON_FOOTER").wartosc + "\n";
		
		content = content + "--------------------------------" + "\n";
		
		// Computed before the marker is appended, so the stored printContent and the hash match.
		String hash = getHashCode(content);
		
		Paragon paragon = new Paragon();
		paragon.numer = paragonNumer;
		paragon.numerKolejny = paragonNumerSekwencji;
		paragon.printContent = String.copyValueOf(content.toCharArray());
		paragon.hash = hash;
		paragon.kwota = wplata.kwotaWplaty;
		paragon.kodKlienta = p.getKlient().kod;
		paragon.numerUmowy = p.numerUmowy;
		paragon.dataWystawienia = sdf.format(currentData);
		paragon.tag= "WPLATA_POZYCZKA";
		
		content = content + "          #" + hash +"#";
		
		setContent(content + "\n\n\n\n");
        setParagon(paragon);
	}
	
	
	
}
