/*
 * Prints the confirmation of a payment on an Abonament. decorate fills a value map from the
 * payment, its subscription, the receipt settings and the current user. It substitutes them into
 * getTemplateTop with StringSubstitutor, hashes the filled text and records it as a Paragon tagged
 * WPLATA_ABONAMENT. The printed date and the Paragon's dataWystawienia come from the same Date, so
 * they match to the minute.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Abonament;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Ustawienie;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wplata;
import braga.cobrador.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class PotwierdzenieWplatyNaAbonament extends BTWydruk {

    protected Wplata wplata;

    public PotwierdzenieWplatyNaAbonament(Wplata w) {
        this.wplata = w;
    }

    @Override
    public void decorate() {

        // Assigns paragonNumer and paragonNumerSekwencji; it must run before the map and the
        // Paragon read them.
        this.setNumerParagonu();

        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date dt = new Date(currentTime);

        // wplata.abonament has to be set; every client, firm and contract value below is read
        // through it.
        Abonament abonament = this.wplata.abonament;

        Map<String, String> values = new HashMap<>();
        // The "line" key lets the template write ${line} for the 32-dash separator instead of
        // repeating it.
        values.put("line", "--------------------------------");
        values.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
        values.put("now", sdf.format(dt));
        values.put("numerParagonu", this.paragonNumer);
        // Name, surname and PESEL are joined with single spaces on one line, for example "Jan
        // Kowalski 90010112345".
        values.put("daneKlienta", abonament.getKlient().imie + " " + abonament.getKlient().nazwisko + " " + abonament.getKlient().pesel);
        // kwotaWplaty is a string. It is parsed to a double and passed to Utils.formatMoney before
        // printing, while paragon.kwota keeps the raw string.
        values.put("kwota", Utils.formatMoney(Double.parseDouble(this.wplata.kwotaWplaty)));
        values.put("firmaInkasencka", Ustawienie.getFirmaInkasencka().nazwaParagon);
        values.put("firma", abonament.getFirma().nazwaParagon);
        values.put("numerUmowy", abonament.numerUmowy);
        values.put("przyjmujacy", Uzytkownik.getCurrentUser().pelnaNazwa);
        values.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);

        final StringSubstitutor interpolator = new StringSubstitutor(values);
        final String content = interpolator.replace(this.getTemplateTop());

        // The hash is taken over the filled template alone, before the hash marker and the padding
        // newlines are added.
        String hash = getHashCode(content);
        Paragon paragon = new Paragon();
        paragon.numer = this.paragonNumer;
        paragon.numerKolejny = this.paragonNumerSekwencji;
        paragon.printContent = String.copyValueOf(content.toCharArray());
        paragon.hash = hash;
        paragon.kwota = this.wplata.kwotaWplaty;
        paragon.kodKlienta = abonament.getKlient().kod;
        paragon.numerUmowy = abonament.numerUmowy;
        paragon.dataWystawienia = sdf.format(dt);
        paragon.tag = "WPLATA_ABONAMENT";

        String output = content + "          #" + hash + "#";
        output += "\n\n\n\n";

        this.setContent(output);
        this.setParagon(paragon);

    }
    
    /**
     * Each ${...} name must have a key in decorate's map, or it prints literally.
     */
    protected String getTemplateTop(){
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
