/*
 * Builds the receipt for a payment that closes a leasing contract, together with its Paragon
 * record. decorate takes a receipt number and fills a value map from the closing operation, the
 * leasing, its client and firm, the current user and the header and footer settings. It then
 * substitutes that map into the getTemplateTop text. The hash of the result is printed after it
 * and stored on the Paragon with the same text, and both are passed on through setContent and
 * setParagon.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Leasing;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Ustawienie;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.ops.CloseLeasingOperacja;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class WplataZamykajacaLeasingWydruk extends BTWydruk {

    protected CloseLeasingOperacja wplata;

    public WplataZamykajacaLeasingWydruk(CloseLeasingOperacja zamkniecie) {
        this.wplata = zamkniecie;
    }


    @Override
    public void decorate() {
        // Must run before paragonNumer and paragonNumerSekwencji are read below.
        setNumerParagonu();
        long now = System.currentTimeMillis();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date nowDate = new Date(now);

        Leasing leasing = wplata.leasing;

        Map<String, Object> data = new HashMap<>();
        data.put("line", "--------------------------------");
        data.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
        // The printed date and dataWystawienia both come from nowDate, so the receipt and the
        // record show the same minute.
        data.put("now", sdfDate.format(nowDate));
        data.put("numerParagonu", paragonNumer);
        data.put("daneKlienta", leasing.getKlient().imie + " " + leasing.getKlient().nazwisko + " " + leasing.getKlient().pesel);
        // Formats with the default locale and two decimals: 150.5 prints as 150,50 under a Polish
        // locale, while the Paragon keeps kwota.toString(), which for a Double gives 150.5. kwota
        // must not be null, because toString is called on it below.
        data.put("kwota", String.format("%.2f", wplata.kwota));
        data.put("firmaInkasencka", Ustawienie.getFirmaInkasencka().nazwaParagon);
        data.put("firma", leasing.getFirma().nazwaParagon);
        data.put("numerUmowy", leasing.numerUmowy);
        data.put("przyjmujacy", Uzytkownik.getCurrentUser().pelnaNazwa);
        data.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);

        StringSubstitutor sub = new StringSubstitutor(data);

        String contentTop = sub.replace(getTemplateTop());

        // Hashed before the hash line is appended, and printContent below holds exactly this text.
        String hash = getHashCode(contentTop);


        Paragon paragon = new Paragon();
        paragon.numer = paragonNumer;
        paragon.numerKolejny = paragonNumerSekwencji;
        paragon.printContent = String.copyValueOf(contentTop.toCharArray());
        paragon.hash = hash;
        paragon.kwota = wplata.kwota.toString();
        paragon.kodKlienta = leasing.getKlient().kod;
        paragon.numerUmowy = leasing.numerUmowy;
        paragon.dataWystawienia = sdfDate.format(nowDate);
        paragon.tag = "SPLATA_LEASINGU";

        // The hash goes on its own line after the template, and the four newlines added next end
        // that line.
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
