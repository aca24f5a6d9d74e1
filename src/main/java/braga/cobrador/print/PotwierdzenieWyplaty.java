/*
 * Builds a Wyplata confirmation printout for a Pozyczka, together with a matching Paragon record.
 * decorate calls setNumerParagonu before it reads paragonNumer, then fills in a missing grant
 * date. It joins header, client, amount, company, contract, user and footer lines, may append the
 * Pozyczka's harmParagon text, and hashes the result. That body, without the hash line, becomes
 * the Paragon's printContent. setContent receives the body plus the #hash# suffix, and setParagon
 * receives the record.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wyplata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class PotwierdzenieWyplaty extends BTWydruk {

	protected Wyplata wyplata;
	
	public PotwierdzenieWyplaty(Wyplata wyplata) {
		super();
		this.wyplata = wyplata;
	}

	
	@Override
	public void decorate() {
		setNumerParagonu();
		final long now = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		Date dateNow = new Date(now);
		
		Pozyczka pozyczka = this.wyplata.pozyczka;
		// Writes the current time back into the Pozyczka object itself, so the caller sees this
		// grant date afterwards.
		if(pozyczka.dataUdzielenia == null) {
			pozyczka.dataUdzielenia = sdf.format(dateNow);		
		}		
		
		String body = "--------------------------------\n";
		body += UstawienieDAO.get("PARAGON_HEADER").wartosc + "\n";
		
		body += "Data: " + pozyczka.dataUdzielenia + "\n"; 
		body += "Numer paragonu: " + paragonNumer + "\n\n"; 
		body += "Potwierdzenie wypłaty dla: " + "\n";
		body += pozyczka.getKlient().imie + " " + pozyczka.getKlient().nazwisko + " " + pozyczka.getKlient().pesel + "\n\n";
		// kwotaWyplaty is a string, and parseDouble throws on null or non-numeric text. %.2f uses
		// the default locale's separator, so "1500" prints as 1500.00 or 1500,00.
		body += "Na kwotę: " + String.format("%.2f", Double.parseDouble(wyplata.kwotaWyplaty)) + " PLN" + "\n\n";
		body += "Na rzecz: " + pozyczka.getFirma().nazwaParagon + "\n\n";
		body += "Numer umowy: " + pozyczka.numerUmowy + "\n\n";
		body += "Potwierdzam: " + Uzytkownik.getCurrentUser().pelnaNazwa + "\n\n";
		body += UstawienieDAO.get("PARAGON_FOOTER").wartosc + "\n";
		body += "--------------------------------\n";
		
		final String tag = "WYPLATA_POZYCZKA";
		
		// Skipped for the dummy Pozyczka. Otherwise ${NUMER_MIP} in harmParagon is replaced by the
		// transaction number, and any other placeholder stays as written. The hash is taken after
		// this append, so it covers this text too.
		if(this.wyplata.pozyczka.idPozyczka.equals(Pozyczka.getDummmy().idPozyczka) == false) {
			Map<String, String> values = new HashMap<>();
			values.put("NUMER_MIP", this.wyplata.numerTransakcjiMip);
			StringSubstitutor sub = new StringSubstitutor(values);
			String resolvedTemplate = sub.replace(this.wyplata.pozyczka.harmParagon);
			body += resolvedTemplate;
		}
				
		final String hash = getHashCode(body);
		
		Paragon paragon = new Paragon();
		paragon.numer = paragonNumer;
		paragon.numerKolejny = paragonNumerSekwencji;
		// Captured before the hash suffix is added, so the stored text is exactly what was hashed.
		paragon.printContent = String.copyValueOf(body.toCharArray());
		paragon.hash = hash;
		paragon.kwota = this.wyplata.kwotaWyplaty;
		paragon.kodKlienta = pozyczka.getKlient().kod;
		paragon.numerUmowy = pozyczka.numerUmowy;
		paragon.dataWystawienia = sdf.format(dateNow);
		paragon.tag = tag;
		
		body += "          #" + hash + "#";		
		
		setContent(body + "\n\n\n\n");
		setParagon(paragon);
	}
	
}
