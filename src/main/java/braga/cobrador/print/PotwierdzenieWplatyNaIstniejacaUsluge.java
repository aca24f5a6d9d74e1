/*
 * Prints the confirmation of a payment on an existing service (usluga). decorate fills a value map
 * and substitutes it into getTemplate with StringSubstitutor. Both the map and the template add a
 * leasing contract line only when the service has a leasing. The filled text is hashed and stored
 * as a Paragon tagged WPLATA_USLUGA. Printed and stored dates include seconds.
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

public class PotwierdzenieWplatyNaIstniejacaUsluge extends BTWydruk {

    protected Wplata wplata;

    public PotwierdzenieWplatyNaIstniejacaUsluge(Wplata w) {
        this.wplata = w;
    }

    @Override
    public void decorate() {

        this.setNumerParagonu();

        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date dt = new Date(currentTime);

        Map<String, String> values = new HashMap<>();

        values.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
        values.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);
        // The printed date and dataWystawienia both use the seconds-precision format on the same
        // Date.
        values.put("now", sdfDateTime.format(dt));
        values.put("imieKlienta", this.wplata.usluga.getKlient().imie);
        values.put("nazwiskoKlienta", this.wplata.usluga.getKlient().nazwisko);
        // The amount is inserted exactly as stored, with no parsing or two-decimal formatting.
        values.put("kwotaWplaty", this.wplata.kwotaWplaty);
        values.put("nazwaFirmy", this.wplata.usluga.getFirma().nazwaParagon);
        
        // getTemplate tests the same haveLeasing condition, so the placeholder and its value are
        // present together or absent together.
        if (this.wplata.usluga.haveLeasing()) {
            values.put("numerUmowyLeasingu", this.wplata.usluga.getLeasing().numerUmowy);
        }

        final StringSubstitutor interpolator = new StringSubstitutor(values);
        final String content = interpolator.replace(this.getTemplate());

        String hash = getHashCode(content);
        Paragon paragon = new Paragon();
        paragon.numer = this.paragonNumer;
        paragon.numerKolejny = this.paragonNumerSekwencji;
        paragon.printContent = String.copyValueOf(content.toCharArray());
        paragon.hash = hash;
        paragon.kwota = this.wplata.kwotaWplaty;
        // The client code comes from the service's own field, not through getKlient.
        paragon.kodKlienta = this.wplata.usluga.kodKlienta;
        // The contract number stays empty even when the service has a leasing contract.
        paragon.numerUmowy = "";
        paragon.dataWystawienia = sdfDateTime.format(dt);
        paragon.tag = "WPLATA_USLUGA";

        String output = content + "          #" + hash + "#";
        output += "\n\n\n\n";

        this.setContent(output);
        this.setParagon(paragon);

    }

    /**
     * Which lines the template contains depends on wplata.usluga, so it must be set before the
     * template is built.
     */
    protected String getTemplate() {
        StringBuilder sb = new StringBuilder();

        sb.append("--------------------------------\n");
        sb.append("${header}\n");
        sb.append("--------------------------------\n");
        sb.append("Data: ${now}\n");
        sb.append("\n");
        sb.append("Powierdzam przyjęcie wpłaty od: \n");
        sb.append("${imieKlienta} ${nazwiskoKlienta}\n");
        sb.append("Na kwotę: ${kwotaWplaty} PLN\n");

        if (this.wplata.usluga.haveLeasing()) {
            sb.append("Do umowy leasingu: ${numerUmowyLeasingu}\n");
        }

        sb.append("\n");
        sb.append("Na rzecz: ${nazwaFirmy}\n");

        sb.append("\n");
        sb.append("--------------------------------\n");
        sb.append("     ${footer}\n");
        sb.append("--------------------------------\n");

        return sb.toString();
    }

}
