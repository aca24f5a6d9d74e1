/*
 * Builds a Wyplata printout for a Lombardowa that lists up to four PrzedmiotZastawu entries, plus
 * a matching Paragon record. decorate calls setNumerParagonu before it reads paragonNumer, and
 * collects header, client, amount, names and the current time into values. Each item from
 * getMeta() is rendered through getTemplatePrzedmiotLeasingu into przedmiot_0 to przedmiot_3, and
 * getTemplateTop is rendered with the result. The rendered body is hashed and stored unchanged in
 * the Paragon. setContent gets that body with the #hash# suffix and four newlines.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Lombardowa;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.PrzedmiotZastawu;
import braga.cobrador.model.Ustawienie;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wyplata;
import braga.cobrador.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class PotwierdzenieWyplatyLombardowej extends BTWydruk {

	protected Wyplata wyplata;
	
	public PotwierdzenieWyplatyLombardowej(Wyplata wyplata) {
		super();
		this.wyplata = wyplata;
	}

	
	@Override
	public void decorate() {
		setNumerParagonu();
		final long now = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		Date dateNow = new Date(now);
		Lombardowa lombardowa = this.wyplata.lombardowa;
		
		// Writes a missing grant date into the Lombardowa object itself, so the change is visible
		// to the caller.
		if(lombardowa.dataUdzielenia == null) {
			lombardowa.dataUdzielenia = sdf.format(dateNow);		
		}		
		Map<String, String> values = new HashMap<>();
		values.put("line", "--------------------------------");
		values.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
		values.put("dataUdzielenia", lombardowa.dataUdzielenia);
		values.put("numerParagonu", paragonNumer);
		values.put("daneKlienta", lombardowa.getKlient().imie + " " + lombardowa.getKlient().nazwisko);
		values.put("pesel", lombardowa.getKlient().pesel);
		// The amount is formatted by Utils.formatMoney. parseDouble still throws on null or
		// non-numeric kwotaWyplaty.
		values.put("kwotaWyplaty", Utils.formatMoney(Double.parseDouble(this.wyplata.kwotaWyplaty)));
		values.put("firmaInkasencka", Ustawienie.getFirmaInkasencka().nazwaParagon);
		values.put("firmaKapitalowa", lombardowa.getFirma().nazwaParagon);
		values.put("numerUmowy", lombardowa.numerUmowy);
		values.put("uzytkownik", Uzytkownik.getCurrentUser().pelnaNazwa);
		values.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);		
		values.put("now", sdf.format(dateNow));
		values.put("PRODUKT_W_DOPELNIACZU", this.wyplata.lombardowa.getProdukt().nazwaMarketingowaDopelniacz);
		
		// up to four items are printed; unused slots stay empty
		for(int i = 0; i < 4; i++) {
			String value;
			// Items come from getMeta().getPrzedmiotyZastawu(). For example, one item fills
			// przedmiot_0 and leaves slots 1 to 3 as empty strings. A fifth or later item is
			// dropped.
			if(i < lombardowa.getMeta().getPrzedmiotyZastawu().size()) {
				PrzedmiotZastawu pl = lombardowa.getMeta().getPrzedmiotyZastawu().get(i);
				Map<String, String> itemValues = new HashMap<>();
				// These keys keep the ...PrzedmiotuLeasingu names because they must match the
				// placeholders in getTemplatePrzedmiotLeasingu below.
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
				// An empty note prints as " - brak" rather than an empty line.
				itemValues.put("uwagiPrzedmiotuLeasingu", pl.uwagi.isEmpty() ? " - brak" : pl.uwagi);
				StringSubstitutor stringSubstitutor =
				        new StringSubstitutor(itemValues);
				// Substitution also reaches into the inserted field text. The outer replace then
				// runs over the result again, so ${...} typed into an item field may be expanded
				// twice.
				value = stringSubstitutor.replace(getTemplatePrzedmiotLeasingu());
			}
			else {
				value = "";
			}
			values.put("przedmiot_" + i, value);
		}
		StringSubstitutor stringSubstitutor =
		        new StringSubstitutor(values);
		// Placeholders with no key in values stay in the output unchanged.
		String body = stringSubstitutor.replace(getTemplateTop());
		// The hash is computed before the suffix is appended, so printContent and hash describe
		// the same text.
		String hash = getHashCode(body);
		final String tag = "WYPLATA_LOMBARDOWEJ";
		
		Paragon paragon = new Paragon();
		paragon.numer = paragonNumer;
		paragon.numerKolejny = paragonNumerSekwencji;
		paragon.printContent = String.copyValueOf(body.toCharArray());
		paragon.hash = hash;
		paragon.kwota = this.wyplata.kwotaWyplaty;
		paragon.kodKlienta = lombardowa.getKlient().kod; 
		paragon.numerUmowy = lombardowa.numerUmowy;
		paragon.dataWystawienia = sdf.format(dateNow);
		paragon.tag = tag;
		
		body += "          #" + hash + "#";		
		
		setContent(body + "\n\n\n\n");
		setParagon(paragon);
	}

	/**
	 * One pledged-item block. All of its placeholders are filled from itemValues, and it ends with
	 * a dashed separator so consecutive items print apart.
	 */
	protected String getTemplatePrzedmiotLeasingu() {
		String tpl = "";
		tpl += "Nazwa: ${nazwaPrzedmiotuLeasingu}\n";
		tpl += "Model: ${modelPrzedmiotuLeasingu}\n";
		tpl += "Rok produkcji: ${rokProdukcjiPrzedmiotuLeasingu}\n";
		tpl += "Nr seryjny: ${numerSeryjnyPrzedmiotuLeasingu}\n";
		tpl += "Kolor: ${kolorPrzedmiotuLeasingu}\n";
		tpl += "\n";
		tpl += "Przedmiot lombardu dostarczono:\n";
		tpl += " - ${stanPrzedmiotuLeasingu}\n";
		tpl += " - kompletny: ${czyKompletnyPrzedmiotuLeasingu}\n";
		tpl += " - sprawny technicznie: ${czySprawnyTechniczniePrzedmiotuLeasingu}\n";
		tpl += " - wraz z instrukcją obsługi: ${czyInstrukcjaPrzedmiotuLeasingu}\n";
		tpl += " - z kartą gwarancyjną: ${czyKartaGwarancyjnaPrzedmiotuLeasingu}\n";
		tpl += "\n";
		tpl += "Uwagi dotyczące sprzętu:\n";
		tpl += "${uwagiPrzedmiotuLeasingu}\n";
		tpl += " - - - - - - - - - - - - - - \n";
		return tpl;
	}

	/**
	 * Layout of the whole receipt. The four item slots follow each other directly, relying on each
	 * rendered block's own trailing separator and newline.
	 */
	protected String getTemplateTop() {
		String tpl = "";
		tpl += "${line}\n";
		tpl += "${header}\n";
		tpl += "${line}\n";
		tpl += "Miejsce wystawienia: Bydgoszcz\n";
		tpl += "Data: ${now}\n";
		tpl += "${line}\n";
		tpl += "POTWIERDZENIE DO UMOWY LOMBARDOWEJ NR: ${numerUmowy}\n";
		tpl += "${line}\n";
		tpl += "Ja ${daneKlienta} PESEL ${pesel} potwierdzam zachowanie Przedmiotu lombardu w swoim władaniu jako najemca.\n";
		tpl += "\n";
		tpl += "Przedmiotem lombardu jest:\n";
		tpl += "${przedmiot_0}";
		tpl += "${przedmiot_1}";
		tpl += "${przedmiot_2}";
		tpl += "${przedmiot_3}";
		tpl += "\n";
		tpl += "Dokument wystawił (przedstawiciel lombardu): ${uzytkownik}\n";
		tpl += "\n";
		tpl += "\n";
		tpl += "\n";
		tpl += "${line}\n";
		tpl += "Data: ${now}\n";
		tpl += "podpis Klienta (miejsce na podpis)\n";
		tpl += "\n";
		tpl += "\n";
		tpl += "\n";
		tpl += "${line}\n";
		tpl += "${footer}\n";
		tpl += "${line}\n";
		return tpl;
	}
}
