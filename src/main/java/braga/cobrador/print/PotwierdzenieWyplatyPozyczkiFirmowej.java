/*
 * Builds the printed receipt that confirms a company-loan payout, and the Paragon record that goes
 * with it. decorate takes a receipt number and fills a value map from the payout, its loan, the
 * client, the lending firm, the current user and the header and footer settings. StringSubstitutor
 * then puts those values into the getTemplateTop text. A hash of the filled text is printed after
 * it and stored on the Paragon, and both are handed to the base class through setContent and
 * setParagon.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.PozyczkaFirmowa;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wyplata;
import braga.cobrador.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class PotwierdzenieWyplatyPozyczkiFirmowej extends BTWydruk {

    protected Wyplata wyplata;

    public PotwierdzenieWyplatyPozyczkiFirmowej(Wyplata wyplata) {
        this.wyplata = wyplata;
    }

    @Override
    public void decorate() {
        // This runs first, so paragonNumer and paragonNumerSekwencji are read only after it has
        // set them.
        setNumerParagonu();
        long now = System.currentTimeMillis();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date nowDate = new Date(now);

        PozyczkaFirmowa pozyczkaFirmowa = wyplata.pozyczkaFirmowa;

        // When the loan has no grant date, this writes the current time into the loan object
        // itself, so the caller's PozyczkaFirmowa keeps that value after printing.
        if (pozyczkaFirmowa.dataUdzielenia == null) pozyczkaFirmowa.dataUdzielenia = sdfDate.format(nowDate);
        Map<String, Object> data = new HashMap<>();
        data.put("line", "--------------------------------");
        data.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
        data.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);

        data.put("now", Utils.now());
        data.put("dataUdzielenia", pozyczkaFirmowa.dataUdzielenia);
        data.put("numerParagonu", paragonNumer);
        data.put("daneKlienta", pozyczkaFirmowa.getKlient().imie + " " + pozyczkaFirmowa.getKlient().nazwisko);
        data.put("firmaPozyczajaca", pozyczkaFirmowa.getFirma().nazwaParagon);
        data.put("numerUmowy", pozyczkaFirmowa.numerUmowy);
        data.put("agent", Uzytkownik.getCurrentUser().pelnaNazwa);
        // kwotaWyplaty is a String. A value such as "150.5" is parsed to 150.5 before formatting,
        // non-numeric text throws NumberFormatException and null throws NullPointerException. The
        // Paragon below keeps the unparsed text.
        data.put("kwota", Utils.formatMoney(Double.parseDouble(wyplata.kwotaWyplaty)));

        StringSubstitutor sub = new StringSubstitutor(data);


        String contentTop = sub.replace(getTemplateTop());

        // The hash covers only the filled template, before the hash line is added, and
        // printContent stores exactly that text.
        String hash = getHashCode(contentTop);

        Paragon paragon = new Paragon();
        paragon.numer = paragonNumer;
        paragon.numerKolejny = paragonNumerSekwencji;
        paragon.printContent = String.copyValueOf(contentTop.toCharArray());
        paragon.hash = hash;
        paragon.kwota = wyplata.kwotaWyplaty;
        paragon.kodKlienta = pozyczkaFirmowa.getKlient().kod;
        paragon.numerUmowy = pozyczkaFirmowa.numerUmowy;
        paragon.dataWystawienia = sdfDate.format(nowDate);
        paragon.tag = "WYPLATA_LEASINGU";

        // Ten spaces and the hash between # signs form one extra line after the template's last
        // newline; the four newlines added next end that line.
        String content = contentTop + "          #" + hash + "#";

        setContent(content + "\n\n\n\n");
        setParagon(paragon);

    }

    protected String getTemplateTop() {
        StringBuilder content = new StringBuilder();

        content.append("${line}\n");
        content.append("${header}\n");
        content.append("${line}\n");
        content.append("Miejsce wystawienia: Bydgoszcz" + "\n");
        content.append("Data: ${now}\n");
        content.append("${line}\n");
        content.append("Numer paragonu:  ${numerParagonu}\n");
        content.append("Potwierdzenie wypłaty dla: ${daneKlienta}\n");
        content.append("Na kwotę: ${kwota}\n");
        content.append("Przez:  ${firmaPozyczajaca}\n");
        content.append("Numer umowy: ${numerUmowy}\n");
        content.append("Potwierdzam: ${agent}\n");
        content.append("\n\n");
        content.append("\n");
        content.append("${line}\n");
        content.append("${footer}\n");
        content.append("${line}\n");

        return content.toString();
    }
}
