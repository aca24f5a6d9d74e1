/*
 * Prints the confirmation of a general service payment (WplataOgolnaNaUslugi) and records it as a
 * Paragon tagged WPLATA_USLUGA. decorate puts the payment's client, amount and company, the
 * current user and the stored header and footer into a map. It resolves the ${...} placeholders of
 * getTemplateTop with StringSubstitutor, hashes the result and stores it on the Paragon. The hash
 * marker and feed lines are added only after the Paragon has its copy of the text.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.WplataOgolnaNaUslugi;
import braga.cobrador.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class PotwierdzenieWplatyUslugi extends BTWydruk {

	protected WplataOgolnaNaUslugi wplata;
	
	public PotwierdzenieWplatyUslugi(WplataOgolnaNaUslugi aWplata) {
		super();
		wplata = aWplata;
	}
	
	@Override
	public void decorate() {

		// Runs before paragonNumer and paragonNumerSekwencji are read below.
		setNumerParagonu();
		
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date currentData = new Date(currentTime);
        
		Map<String, String> values = new HashMap<>();
		values.put("line", "--------------------------------");
		values.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
		values.put("now", sdf.format(currentData));
		values.put("numerParagonu", paragonNumer);
		values.put("daneKlienta", wplata.klient.imie + " " + wplata.klient.nazwisko + " " + wplata.klient.pesel);
		// The amount here is already a value, not a string, so it is formatted directly instead of
		// parsed.
		values.put("kwota", Utils.formatMoney(wplata.kwota));
		values.put("firma", wplata.firma.nazwaParagon);
		values.put("przyjmujacy", Uzytkownik.getCurrentUser().pelnaNazwa);
		values.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);
		StringSubstitutor sub = new StringSubstitutor(values);

		String resolvedString = sub.replace(getTemplateTop());
		
		String hash = getHashCode(resolvedString);

		Paragon p = new Paragon();
		p.numer = paragonNumer;
		p.numerKolejny = paragonNumerSekwencji;
		p.printContent = String.copyValueOf(resolvedString.toCharArray());
		p.hash = hash;
		// Stored through toString, so it may differ in form from the formatted figure printed on
		// the slip.
		p.kwota = wplata.kwota.toString();
		p.kodKlienta = wplata.klient.kod;
		p.dataWystawienia = sdf.format(currentData);
		p.tag = "WPLATA_USLUGA";
		
		resolvedString = resolvedString + "          #" + hash +"#";
		
		setContent(resolvedString + "\n\n\n\n");
        setParagon(p);
	}
	
	
	
	
	
	 /**
	  * Each placeholder corresponds to a key put into the map in decorate; one left without a key
	  * would stay in the text as ${name}.
	  */
	 protected String getTemplateTop() {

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
	 	.append("Przyjmujący: ${przyjmujacy}\n\n")
	 	.append("${line}\n")
	 	.append("${footer}\n")
	 	.append("${line}\n");
				
	 	return b.toString();
	 }
}
