/*
 * Builds the receipt for a payment that closes a company loan, and the Paragon that records it.
 * decorate reserves a receipt number and collects values from the closing operation, the loan, its
 * client and firm, the current user and the stored header and footer. StringSubstitutor fills
 * those values into the template. A hash of the filled text is printed below it and stored on the
 * Paragon along with that text. setContent and setParagon hand both to the base class.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.PozyczkaFirmowa;
import braga.cobrador.model.Ustawienie;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.ops.ClosePozyczkaFirmowaOperacja;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class WplataZamykajacaPozyczkeFirmowaWydruk extends BTWydruk {

    protected ClosePozyczkaFirmowaOperacja wplata;

    public WplataZamykajacaPozyczkeFirmowaWydruk(ClosePozyczkaFirmowaOperacja zamkniecie) {
        this.wplata = zamkniecie;
    }


    @Override
    public void decorate() {
        // Comes first, because paragonNumer and paragonNumerSekwencji are read further down.
        setNumerParagonu();
        long now = System.currentTimeMillis();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date nowDate = new Date(now);

        PozyczkaFirmowa pozyczkaFirmowa = wplata.pozyczkaFirmowa;

        Map<String, Object> data = new HashMap<>();
        data.put("line", "--------------------------------");
        data.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
        // One nowDate feeds both this printed value and dataWystawienia, so the two never differ,
        // even across a minute boundary.
        data.put("now", sdfDate.format(nowDate));
        data.put("numerParagonu", paragonNumer);
        data.put("daneKlienta", pozyczkaFirmowa.getKlient().imie + " " + pozyczkaFirmowa.getKlient().nazwisko + " " + pozyczkaFirmowa.getKlient().pesel);
        // Uses the default locale, so 99.9 becomes 99,90 under a Polish locale. Paragon.kwota
        // instead takes kwota.toString(), for example 99.9 for a Double, and that call needs kwota
        // to be non-null.
        data.put("kwota", String.format("%.2f", wplata.kwota));
        data.put("firmaInkasencka", Ustawienie.getFirmaInkasencka().nazwaParagon);
        data.put("firma", pozyczkaFirmowa.getFirma().nazwaParagon);
        data.put("numerUmowy", pozyczkaFirmowa.numerUmowy);
        data.put("przyjmujacy", Uzytkownik.getCurrentUser().pelnaNazwa);
        data.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);

        StringSubstitutor sub = new StringSubstitutor(data);

        String contentTop = sub.replace(getTemplateTop());

        // The hash is taken over the text without the hash line, and that same text is what
        // printContent keeps.
        String hash = getHashCode(contentTop);


        Paragon paragon = new Paragon();
        paragon.numer = paragonNumer;
        paragon.numerKolejny = paragonNumerSekwencji;
        paragon.printContent = String.copyValueOf(contentTop.toCharArray());
        paragon.hash = hash;
        paragon.kwota = wplata.kwota.toString();
        paragon.kodKlienta = pozyczkaFirmowa.getKlient().kod;
        paragon.numerUmowy = pozyczkaFirmowa.numerUmowy;
        paragon.dataWystawienia = sdfDate.format(nowDate);
        paragon.tag = "SPLATA_POZYCZKI_FIRMOWEJ";

        // Ten spaces and the hash in # signs follow the template's last newline as a separate
        // line.
        String content = contentTop + "          #" + hash + "#";

        setContent(content + "\n\n\n\n");
        setParagon(paragon);

    }

    protected String getTemplateTop() {
        StringBuilder content = new StringBuilder();

        content.append("${line}\n");
        content.append("${header}\n");
        content.append("${line}\n");
        content.append("Data: ${now}\n");
        content.append("Numer paragonu:  ${numerParagonu}\n\n");
        content.append("Powierdzam przyjęcie wpłaty od:  ${daneKlienta}\n\n");
        content.append("Na kwotę:  ${kwota} PLN\n\n");
        content.append("Na rzecz: ${firma}\n\n");
        content.append("Numer umowy: ${numerUmowy}\n\n");
        content.append("Przyjmujący: ${przyjmujacy}\n\n");
        content.append("${line}\n");
        content.append("${footer}\n");
        content.append("${line}\n");

        return content.toString();
    }

}
