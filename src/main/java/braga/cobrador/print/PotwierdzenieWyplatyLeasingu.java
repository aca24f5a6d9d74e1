/*
 * Builds a Wyplata printout for a Leasing that lists up to four PrzedmiotLeasingu entries, plus a
 * matching Paragon record. decorate calls setNumerParagonu before it reads paragonNumer, and puts
 * header, client, amount, names and the current time into values. Each item is rendered through
 * getTemplatePrzedmiotLeasingu with its own map and stored as przedmiot_0 to przedmiot_3.
 * getTemplateTop is then rendered with values. The hash is taken over that rendered body, which
 * also becomes the Paragon's printContent. Only the content passed to setContent gets the #hash#
 * suffix.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Leasing;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.PrzedmiotLeasingu;
import braga.cobrador.model.Ustawienie;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wyplata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class PotwierdzenieWyplatyLeasingu extends BTWydruk {

	protected Wyplata wyplata;
	
	public PotwierdzenieWyplatyLeasingu(Wyplata wyplata) {
		super();
		this.wyplata = wyplata;
	}

	
	@Override
	public void decorate() {
		setNumerParagonu();
		final long now = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		Date dateNow = new Date(now);
		Leasing leasing = this.wyplata.leasing;
		
		// Fills a missing grant date on the Leasing object itself, so the caller sees the new
		// value afterwards.
		if(leasing.dataUdzielenia == null) {
			leasing.dataUdzielenia = sdf.format(dateNow);		
		}		
		Map<String, String> values = new HashMap<>();
		values.put("line", "--------------------------------");
		values.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
		values.put("dataUdzielenia", leasing.dataUdzielenia);
		values.put("numerParagonu", paragonNumer);
		values.put("daneKlienta", leasing.getKlient().imie + " " + leasing.getKlient().nazwisko);
		values.put("pesel", leasing.getKlient().pesel);
		// Two decimals in the default locale, so "250.5" gives 250.50 or 250,50. parseDouble
		// throws on null or non-numeric kwotaWyplaty.
		values.put("kwotaWyplaty", String.format("%.2f", Double.parseDouble(this.wyplata.kwotaWyplaty)));
		values.put("firmaInkasencka", Ustawienie.getFirmaInkasencka().nazwaParagon);
		values.put("firmaKapitalowa", leasing.getFirma().nazwaParagon);
		values.put("numerUmowy", leasing.numerUmowy);
		values.put("uzytkownik", Uzytkownik.getCurrentUser().pelnaNazwa);
		values.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);		
		values.put("now", sdf.format(dateNow));
		// The item template needs this value too. itemValues has no such key, so the item pass leaves
		// ${PRODUKT_W_DOPELNIACZU} in place, and the outer pass fills it in when it substitutes
		// przedmiot_i.
		values.put("PRODUKT_W_DOPELNIACZU", this.wyplata.leasing.getProdukt().nazwaMarketingowaDopelniacz);
		
		// up to four items are printed; unused slots stay empty
		for(int i = 0; i < 4; i++) {
			String value;
			// With two items, slots 0 and 1 hold rendered text and slots 2 and 3 hold empty
			// strings, which the top template then prints as nothing. Items past index 3 are never
			// printed.
			if(i < leasing.getPrzedmiotyLeasingu().size()) {
				PrzedmiotLeasingu pl = leasing.getPrzedmiotyLeasingu().get(i);
				Map<String, String> itemValues = new HashMap<>();
				itemValues.put("nazwaPrzedmiotuLeasingu", pl.opis);
				itemValues.put("modelPrzedmiotuLeasingu", pl.model);
				itemValues.put("rokProdukcjiPrzedmiotuLeasingu", pl.rokProdukcji);
				itemValues.put("numerSeryjnyPrzedmiotuLeasingu", pl.numerSeryjny);
				itemValues.put("kolorPrzedmiotuLeasingu", pl.kolor);
				itemValues.put("stanPrzedmiotuLeasingu", pl.isNowy ? "nowy" : "używany");
				itemValues.put("czyKompletnyPrzedmiotuLeasingu", pl.isKompletny ? "TAK" : "NIE");
				itemValues.put("czySprawnyTechniczniePrzedmiotuLeasingu", pl.isSprawny ? "TAK" : "NIE");
				itemValues.put("czyInstrukcjaPrzedmiotuLeasingu", pl.isPosiadaInstrukcje ? "TAK" : "NIE");
				itemValues.put("czyKartaGwarancyjnaPrzedmiotuLeasingu", pl.isKarteGwarancyjna ? "TAK" : "NIE");
				// An empty note prints as " - brak", so the line under the remarks heading is
				// never blank.
				itemValues.put("uwagiPrzedmiotuLeasingu", pl.uwagi.isEmpty() ? " - brak" : pl.uwagi);
				// Substitution also runs inside values. Field text containing ${...} is resolved
				// against itemValues here, and again against values in the outer pass.
				StringSubstitutor stringSubstitutor =
				        new StringSubstitutor(itemValues);
				// Each item gets its own substitutor and map, so every slot can reuse the same
				// placeholder names without clashing.
				value = stringSubstitutor.replace(getTemplatePrzedmiotLeasingu());
			}
			else {
				value = "";
			}
			values.put("przedmiot_" + i, value);
		}
		StringSubstitutor stringSubstitutor =
		        new StringSubstitutor(values);
		// Placeholders with no key in values stay in the output as written. StringSubstitutor
		// leaves undefined variables unchanged by default.
		String body = stringSubstitutor.replace(getTemplateTop());
		// The hash and printContent both use the body before the suffix is added, so the stored
		// Paragon text matches what was hashed.
		String hash = getHashCode(body);
		final String tag = "WYPLATA_LEASINGU";
		
		Paragon paragon = new Paragon();
		paragon.numer = paragonNumer;
		paragon.numerKolejny = paragonNumerSekwencji;
		paragon.printContent = String.copyValueOf(body.toCharArray());
		paragon.hash = hash;
		paragon.kwota = this.wyplata.kwotaWyplaty;
		paragon.kodKlienta = leasing.getKlient().kod; 
		paragon.numerUmowy = leasing.numerUmowy;
		paragon.dataWystawienia = sdf.format(dateNow);
		paragon.tag = tag;
		
		body += "          #" + hash + "#";		
		
		setContent(body + "\n\n\n\n");
		setParagon(paragon);
	}

	/**
	 * One item block. Every placeholder except PRODUKT_W_DOPELNIACZU is filled from itemValues.
	 * The block ends with a dashed separator and newline, so consecutive items print apart.
	 */
	protected String getTemplatePrzedmiotLeasingu() {
		String tpl = "";
		tpl += "Nazwa: ${nazwaPrzedmiotuLeasingu}\n";
		tpl += "Model: ${modelPrzedmiotuLeasingu}\n";
		tpl += "Rok produkcji: ${rokProdukcjiPrzedmiotuLeasingu}\n";
		tpl += "Nr seryjny: ${numerSeryjnyPrzedmiotuLeasingu}\n";
		tpl += "Kolor: ${kolorPrzedmiotuLeasingu}\n";
		tpl += "\n";
		tpl += "Przedmiot ${PRODUKT_W_DOPELNIACZU} dostarczono:\n";
		tpl += " - ${stanPrzedmiotuLeasingu}\n";
		tpl += " - kompletny: ${czyKompletnyPrzedmiotuLeasingu}\n";
		tpl += " - sprawny technicznie: ${czySprawnyTechniczniePrzedmiotuLeasingu}\n";
		tpl += " - wraz z instrukcją obsługi: ${czyInstrukcjaPrzedmiotuLeasingu}\n";
		tpl += " - z kartą gwarancyjną zgodną z warunkami określonymi w Ogólnych Warunkach Umowy Leasingowej §3 pkt. 5: ${czyKartaGwarancyjnaPrzedmiotuLeasingu}\n";
		tpl += "\n";
		tpl += "Uwagi dotyczące sprzętu:\n";
		tpl += "${uwagiPrzedmiotuLeasingu}\n";
		tpl += " - - - - - - - - - - - - - - \n";
		return tpl;
	}

	/**
	 * Layout of the whole receipt. przedmiot_0 to przedmiot_3 sit back to back with no separators
	 * between them, because each rendered item brings its own trailing dashes and newline.
	 */
	protected String getTemplateTop() {
		String tpl = "";
		tpl += "${line}\n";
		tpl += "${header}\n";
		tpl += "${line}\n";
		tpl += "Miejsce wystawienia: Bydgoszcz\n";
		tpl += "Data: ${now}\n";
		tpl += "${line}\n";
		tpl += "PROTOKÓŁ ODBIORU PRZEDMIOTU\n";
		tpl += "${PRODUKT_W_DOPELNIACZU} DO\n";
		tpl += "UMOWY NR ${numerUmowy}\n";
		tpl += "${line}\n";
		tpl += "Ja ${daneKlienta} PESEL ${pesel} potwierdzam odbiór przedmiotu ${PRODUKT_W_DOPELNIACZU}.\n";
		tpl += "\n";
		tpl += "Przedmiotami ${PRODUKT_W_DOPELNIACZU}, o którym mowa jest:\n";
		tpl += "${przedmiot_0}";
		tpl += "${przedmiot_1}";
		tpl += "${przedmiot_2}";
		tpl += "${przedmiot_3}";
		tpl += "\n";
		tpl += "Dokument wystawił (przedstawiciel Leasingodawcy): ${uzytkownik}\n";
		tpl += "\n";
		tpl += "\n";
		tpl += "\n";
		tpl += "${line}\n";
		tpl += "Data: ${now}\n";
		tpl += "podpis Leasingobiorcy (miejsce na podpis)\n";
		tpl += "\n";
		tpl += "\n";
		tpl += "\n";
		tpl += "${line}\n";
		tpl += "${footer}\n";
		tpl += "${line}\n";
		return tpl;
	}
}
