/*
 * Prints the confirmation of a payment on a company loan (pozyczkaFirmowa) and records it as a
 * Paragon tagged WPLATA_LEASINGU. decorate gathers values from the payment, its company loan and
 * the stored header and footer settings, then resolves the ${...} placeholders of getTemplate. It
 * hashes the result and stores it on the Paragon before the hash marker and feed lines are added
 * for printing. Unlike the other confirmations, the date has no time part and the amount is
 * printed as stored.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Wplata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class PotwierdzenieWplatyNaPozyczkeFirmowaWydruk extends BTWydruk {

	protected Wplata wplata;
	
	public PotwierdzenieWplatyNaPozyczkeFirmowaWydruk(Wplata aWplata) {
		super();
		wplata = aWplata;
	}
	
	@Override
	public void decorate() {

		setNumerParagonu();
		setFontSize(1);
		
        long currentTime = System.currentTimeMillis();
        // Date only, so both the printed Data line and dataWystawienia carry no hour or minute.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date currentData = new Date(currentTime);
        
		Map<String, String> values = new HashMap<>();
		values.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
		values.put("now", sdf.format(currentData));
		values.put("numerUmowy", wplata.pozyczkaFirmowa.numerUmowy);
		values.put("imieKlienta", wplata.klient.imie);
		values.put("nazwiskoKlienta", wplata.klient.nazwisko);
		// Inserted unparsed: a stored "100" prints as "100 PLN", not "100.00 PLN", and a
		// non-numeric value does not throw here.
		values.put("kwotaWplaty", wplata.kwotaWplaty);
		values.put("nazwaFirmy", wplata.pozyczkaFirmowa.getFirma().nazwaParagon);
		
		values.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);
		StringSubstitutor sub = new StringSubstitutor(values);

		String resolvedString = sub.replace(getTemplate());
		// The hash covers the resolved template only, matching printContent.
		String hash = getHashCode(resolvedString);

		Paragon p = new Paragon();
		p.numer = paragonNumer;
		p.numerKolejny = paragonNumerSekwencji;
		p.printContent = String.copyValueOf(resolvedString.toCharArray());
		p.hash = hash;
		p.kwota = wplata.kwotaWplaty;
		p.kodKlienta = wplata.pozyczkaFirmowa.getKlient().kod;
		p.numerUmowy = wplata.pozyczkaFirmowa.numerUmowy;
		p.dataWystawienia = sdf.format(currentData);
		p.tag = "WPLATA_LEASINGU";
		
		resolvedString = resolvedString + "          #" + hash +"#";
		
		setContent(resolvedString + "\n\n\n\n");
        setParagon(p);
	}
	
	
	
	
	/**
	 * The footer line is indented by five spaces; a placeholder with no matching key in decorate
	 * would print literally.
	 */
	protected String getTemplate() {

		StringBuilder b = new StringBuilder();
		b
		.append("--------------------------------\n")
		.append("${header}\n")
		.append("--------------------------------\n")
		.append("Data: ${now}\n")
		.append("\n")
		.append("Umowa pożyczki firmowej: ${numerUmowy}").append("\n")
		.append("Powierdzam przyjęcie wpłaty od: \n")
		.append("${imieKlienta} ${nazwiskoKlienta}\n")
		.append("Na kwotę: ${kwotaWplaty} PLN\n")
		.append("\n")
		.append("Na rzecz: ${nazwaFirmy}\n")
		.append("\n")
		.append("--------------------------------\n")
		.append("     ${footer}\n")
		.append("--------------------------------\n");
				
		return b.toString();
	}
}
