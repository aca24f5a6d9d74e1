/*
 * Builds the printable confirmation of a payment (Wplata) made on a Lombardowa contract, together
 * with the Paragon record that stores it. decorate fills a map of named values from the payment,
 * its Lombardowa, the stored header and footer settings and the current user, then resolves the
 * ${...} placeholders of getTemplate with StringSubstitutor. The resolved text is hashed and saved
 * on the Paragon with the receipt number, client code and contract number. Only after that is it
 * extended with the hash marker and blank feed lines, and setContent and setParagon hand both
 * over.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Lombardowa;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Ustawienie;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wplata;
import braga.cobrador.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class PotwierdzenieWplatyNaLombard extends BTWydruk {

	protected Wplata wplata;
	
	public PotwierdzenieWplatyNaLombard(Wplata aWplata) {
		super();
		wplata = aWplata;
	}
	
	@Override
	public void decorate() {

		// Runs before paragonNumer and paragonNumerSekwencji are read below.
		setNumerParagonu();
		
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // One timestamp feeds both the printed date and Paragon.dataWystawienia, so the two always
        // agree to the minute.
        Date currentData = new Date(currentTime);
        Lombardowa l = wplata.lombardowa;
        
		Map<String, String> values = new HashMap<>();
		values.put("line", "--------------------------------");
		values.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
		values.put("now", sdf.format(currentData));
		values.put("numerParagonu", paragonNumer);
		values.put("daneKlienta", l.getKlient().imie + " " + l.getKlient().nazwisko + " " + l.getKlient().pesel);
		// kwotaWplaty is a string and is parsed here, so text that is not a number throws
		// NumberFormatException and stops the printout.
		values.put("kwota", Utils.formatMoney(Double.parseDouble(wplata.kwotaWplaty)));
		values.put("firmaInkasencka", Ustawienie.getFirmaInkasencka().nazwaParagon);
		values.put("firma", l.getFirma().nazwaParagon);
		values.put("numerUmowy", l.numerUmowy);
		values.put("przyjmujacy", Uzytkownik.getCurrentUser().pelnaNazwa);
		values.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);
		StringSubstitutor sub = new StringSubstitutor(values);

		String resolvedString = sub.replace(getTemplate());
		// The hash is taken before the marker and feed lines are added, so it covers exactly the
		// text kept in printContent.
		String hash = getHashCode(resolvedString);

		Paragon p = new Paragon();
		p.numer = paragonNumer;
		p.numerKolejny = paragonNumerSekwencji;
		p.printContent = String.copyValueOf(resolvedString.toCharArray());
		p.hash = hash;
		p.kwota = wplata.kwotaWplaty;
		p.kodKlienta = l.getKlient().kod;
		p.numerUmowy = l.numerUmowy;
		p.dataWystawienia = sdf.format(currentData);
		p.tag = "WPLATA_ABONAMENT";
		
		resolvedString = resolvedString + "          #" + hash +"#";
		
		setContent(resolvedString + "\n\n\n\n");
        setParagon(p);
	}
	
	
	
	
	/**
	 * Each ${name} must match a key put into the map in decorate; a name with no key stays in the
	 * output as written.
	 */
	protected String getTemplate() {

		StringBuilder b = new StringBuilder();
		b
		.append("${line}\n")
		.append("${header}\n")
		.append("${line}\n")
		.append("Data: ${now}\n")
		.append("Numer paragonu:  ${numerParagonu}\n\n")
		.append("Powierdzam przyjęcie wpłaty od:  ${daneKlienta}\n\n")
		.append("Na kwotę:  ${kwota} PLN\n\n")
		.append("Na rzecz: ${firma}\n\n")
		.append("Numer umowy: ${numerUmowy}\n\n")
		.append("Przyjmujący: ${przyjmujacy}\n\n")
		.append("${line}\n")
		.append("${footer}\n")
		.append("${line}\n");
				
		return b.toString();
	}
}
