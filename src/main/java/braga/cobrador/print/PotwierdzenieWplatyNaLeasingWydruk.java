/*
 * Prints a shorter, date-only payment receipt for a leasing contract. setFontSize(1) is applied
 * before the content is built. decorate fills a value map from the payment and its leasing and
 * substitutes it into getTemplate with StringSubstitutor. It hashes the text and stores a Paragon
 * tagged WPLATA_LEASINGU.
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

public class PotwierdzenieWplatyNaLeasingWydruk extends BTWydruk {

    protected Wplata wplata;

    public PotwierdzenieWplatyNaLeasingWydruk(Wplata w) {
        this.wplata = w;
    }

    @Override
    public void decorate() {

        this.setNumerParagonu();

        // The font size is set before setContent, alongside numbering, as part of preparing this
        // printout.
        this.setFontSize(1);

        long currentTime = System.currentTimeMillis();
        // The date is formatted without a time, both on the printout and in dataWystawienia.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date dt = new Date(currentTime);

        Map<String, String> values = new HashMap<>();

        values.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
        values.put("now", sdf.format(dt));
        values.put("numerUmowy", this.wplata.leasing.numerUmowy);
        // The printed name comes from wplata.klient, while the Paragon's client code comes from
        // leasing.getKlient().
        values.put("imieKlienta", this.wplata.klient.imie);
        values.put("nazwiskoKlienta", this.wplata.klient.nazwisko);
        // The amount is inserted as stored, without two-decimal formatting.
        values.put("kwotaWplaty", this.wplata.kwotaWplaty);
        values.put("nazwaFirmy", this.wplata.leasing.getFirma().nazwaParagon);
        values.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);

        final StringSubstitutor interpolator = new StringSubstitutor(values);
        final String content = interpolator.replace(this.getTemplate());

        // The hash covers the filled template only; the marker and padding are appended
        // afterwards.
        String hash = getHashCode(content);
        Paragon paragon = new Paragon();
        paragon.numer = this.paragonNumer;
        paragon.numerKolejny = this.paragonNumerSekwencji;
        paragon.printContent = String.copyValueOf(content.toCharArray());
        paragon.hash = hash;
        paragon.kwota = this.wplata.kwotaWplaty;
        paragon.kodKlienta = this.wplata.leasing.getKlient().kod;
        paragon.numerUmowy = this.wplata.leasing.numerUmowy;
        paragon.dataWystawienia = sdf.format(dt);
        paragon.tag = "WPLATA_LEASINGU";

        String output = content + "          #" + hash + "#";
        output += "\n\n\n\n";

        this.setContent(output);
        this.setParagon(paragon);

    }

    protected String getTemplate() {
        StringBuilder sb = new StringBuilder();

        sb.append("--------------------------------\n");
        sb.append("${header}\n");
        sb.append("--------------------------------\n");
        sb.append("Data: ${now}\n");
        sb.append("\n");
        // The contract placeholder has no newline of its own; the following append supplies it.
        sb.append("Umowa leasing: ${numerUmowy}");
        sb.append("\n");
        sb.append("Powierdzam przyjęcie wpłaty od: \n");
        sb.append("${imieKlienta} ${nazwiskoKlienta}\n");
        sb.append("Na kwotę: ${kwotaWplaty} PLN\n");
        sb.append("\n");
        sb.append("Na rzecz: ${nazwaFirmy}\n");
        sb.append("\n");
        sb.append("--------------------------------\n");
        sb.append("     ${footer}\n");
        sb.append("--------------------------------\n");

        return sb.toString();
    }

}
