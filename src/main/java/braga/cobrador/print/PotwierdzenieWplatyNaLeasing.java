/*
 * Prints the confirmation of a payment on a Leasing contract. decorate fills a value map from the
 * payment's leasing, the settings and the current user, and substitutes it into getTemplateTop
 * with StringSubstitutor. It hashes the filled text and stores it in a Paragon whose amount,
 * client code and contract number all come from the same leasing. The printed date and the Paragon
 * date share one timestamp, formatted to the minute.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Leasing;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Ustawienie;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wplata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class PotwierdzenieWplatyNaLeasing extends BTWydruk {

    protected Wplata wplata;

    public PotwierdzenieWplatyNaLeasing(Wplata w) {
        this.wplata = w;
    }

    @Override
    public void decorate() {

        this.setNumerParagonu();

        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date dt = new Date(currentTime);

        // wplata.leasing must be set; client, firm and contract details are all read through it.
        Leasing leasing = this.wplata.leasing;

        Map<String, String> values = new HashMap<>();
        values.put("line", "--------------------------------");
        values.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
        values.put("now", sdf.format(dt));
        values.put("numerParagonu", this.paragonNumer);
        // Joined with single spaces, for example "Jan Kowalski 90010112345".
        values.put("daneKlienta", leasing.getKlient().imie + " " + leasing.getKlient().nazwisko + " " + leasing.getKlient().pesel);
        // The stored string amount is parsed and printed with two decimals in the default format
        // locale, for example "99.5" becomes "99.50".
        values.put("kwota", String.format("%.2f", Double.parseDouble(this.wplata.kwotaWplaty)));
        values.put("firmaInkasencka", Ustawienie.getFirmaInkasencka().nazwaParagon);
        values.put("firma", leasing.getFirma().nazwaParagon);
        values.put("numerUmowy", leasing.numerUmowy);
        values.put("przyjmujacy", Uzytkownik.getCurrentUser().pelnaNazwa);
        values.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);

        final StringSubstitutor interpolator = new StringSubstitutor(values);
        final String content = interpolator.replace(this.getTemplateTop());

        // The hash is computed before the hash marker line is added, so printContent and the hash
        // describe the same text.
        String hash = getHashCode(content);
        Paragon paragon = new Paragon();
        paragon.numer      = this.paragonNumer;
        paragon.numerKolejny = this.paragonNumerSekwencji;
        paragon.printContent = String.copyValueOf(content.toCharArray());
        paragon.hash       = hash;
        paragon.kwota      = this.wplata.kwotaWplaty;
        paragon.kodKlienta = leasing.getKlient().kod;
        paragon.numerUmowy = leasing.numerUmowy;
        paragon.dataWystawienia = sdf.format(dt);
        paragon.tag = "WPLATA_POZYCZKA";

        String output = content + "          #" + hash + "#";
        output += "\n\n\n\n";

        this.setContent(output);
        this.setParagon(paragon);

    }

    /**
     * Same layout as the subscription receipt. Each ${...} name needs a key in decorate's map, or
     * it prints literally.
     */
    protected String getTemplateTop() {
        StringBuilder sb = new StringBuilder();

        sb.append("${line}\n");
        sb.append("${header}\n");
        sb.append("${line}\n");
        sb.append("Data: ${now}\n");
        sb.append("Numer paragonu:  ${numerParagonu}\n\n");
        sb.append("Powierdzam przyjęcie wpłaty od:  ${daneKlienta}\n\n");
        sb.append("Na kwotę:  ${kwota} PLN\n\n");
        sb.append("Na rzecz: ${firma}\n\n");
        sb.append("Numer umowy: ${numerUmowy}\n\n");
        sb.append("Przyjmujący: ${przyjmujacy}\n\n");
        sb.append("${line}\n");
        sb.append("${footer}\n");
        sb.append("${line}\n");

        return sb.toString();
    }

}
