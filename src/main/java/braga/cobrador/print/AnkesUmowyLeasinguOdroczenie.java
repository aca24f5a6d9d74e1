/*
 * Produces the printable annex that defers one leasing instalment by 30 days, together with a
 * Paragon record of it. decorate fills getTemplate from the Leasing passed to the constructor and
 * hashes the filled text with the inherited Adler32 getHashCode. It leaves the record, holding the
 * body only, and the printable content, body plus a "#hash#" footer, on the BTWydruk base.
 */
package braga.cobrador.print;

import braga.cobrador.model.Leasing;
import braga.cobrador.model.Paragon;
import braga.cobrador.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class AnkesUmowyLeasinguOdroczenie extends BTWydruk {

    private final Leasing leasing;

    public AnkesUmowyLeasinguOdroczenie(Leasing leasing) {
        this.leasing = leasing;
    }

    @Override
    public void decorate() {


        long now = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date nowDate = new Date(now);
        String nowContent = simpleDateFormat.format(nowDate);

        Map<String, String> params = new HashMap<>();
        params.put("now", nowContent);
        // Calendar.add on DAY_OF_MONTH carries over into the next month or year, so the payment
        // date is 30 calendar days after the current date.
        Calendar terminRaty = Calendar.getInstance();
        terminRaty.add(Calendar.DAY_OF_MONTH, 30);
        params.put("termin_raty", simpleDateFormat.format(terminRaty.getTime()));
        params.put("numer_umowy", leasing.numerUmowy);
        params.put("data_umowy", leasing.dataUdzielenia);
        // The fee is the leasing's own deferral component sum, formatted by Utils.formatMoney,
        // whereas kwota_raty below is inserted exactly as the string held on the leasing.
        params.put("oplata_za_odroczenie", Utils.formatMoney(leasing.getSumaSkladowyOdroczenia()));
        // getRata() must return an instalment with a number; a null here throws before any content
        // is set.
        params.put("numer_odraczanej_raty", leasing.getRata().numer.toString());
        params.put("kwota_raty", leasing.kwotaNastepnejRaty);
        // This genitive product name fills two places in the template, the heading and the
        // schedule-shift sentence.
        params.put("PRODUKT_W_DOPELNIACZU", leasing.getProdukt().nazwaMarketingowaDopelniacz);


        // ${now} fills the signature dates with the day of printing; the agreed payment date,
        // ${termin_raty}, is 30 days later.
        String content = new StringSubstitutor(params).replace(getTemplate());
        // The hash covers the body before the footer is added, which is the same text stored in
        // printContent.
        String hashCode = getHashCode(content);

        Paragon paragon = new Paragon();
        // No receipt number, sequence or amount is recorded, and the tag matches the one on the
        // company-loan annex.
        paragon.numer = "";
        paragon.numerKolejny = null;
        paragon.printContent = String.copyValueOf(content.toCharArray());
        paragon.hash = hashCode;
        paragon.kwota = null;
        paragon.kodKlienta = leasing.kodKlienta;
        paragon.numerUmowy = leasing.numerUmowy;
        paragon.dataWystawienia = Utils.currentData();
        paragon.tag = "ANEKS_LEASINGU";

        // Replaced two lines later by the body followed by ten spaces, "#hash#" and four newlines.
        this.setContent(content);
        String contentFooter = content + "          #" + hashCode + "#";
        this.setContent(contentFooter + "\n\n\n\n");
        this.setParagon(paragon);
    }

    /**
     * Placeholders: PRODUKT_W_DOPELNIACZU, numer_umowy, data_umowy, oplata_za_odroczenie,
     * numer_odraczanej_raty, kwota_raty, now, termin_raty.
     */
    protected String getTemplate() {
        return "------------------------------------------\n" +
                "Aneks do Umowy ${PRODUKT_W_DOPELNIACZU} ${numer_umowy} Z DNIA ${data_umowy}\n" +
                "\n" +
                "Na podstawie niniejszego aneksu oraz §6 pkt. 3 ULO/ULF strony ustaliły, " +
                "iż w związku z zapłatą przez Leasingobiorcę opłaty w wysokości ${oplata_za_odroczenie} " +
                "będącej opłatą kosztową za zawarcie aneksu dotyczącego odroczenia raty nr ${numer_odraczanej_raty}, " +
                "Leasingodawca odroczy termin płatności raty numer ${numer_odraczanej_raty} w " +
                "kwocie ${kwota_raty} o 30 dni.\n" +
                "\n" +
                "Strony ustaliły, iż Leasingobiorca dokona opłaty raty nr ${numer_odraczanej_raty} w dniu ${termin_raty}.\n" +
                "\n" +
                "Zawarcie niniejszego aneksu powoduje przesunięcie całego" +
                "harmonogramu umowy ${PRODUKT_W_DOPELNIACZU} numer ${numer_umowy} to znaczy każdej" +
                "kolejnej pozostałej raty leasingowej o 30 dni.\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "    ----------------------------------\n" +
                "                 ${now}\n" +
                " podpis przedstawiciela Leasingodawcy\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "    ----------------------------------\n" +
                "                 ${now}\n" +
                "         podpis Leasingobiorcy\n" +
                "\n" +
                "\n" +
                "------------------------------------------\n" +
                "\n" +
                "\n";
    }
}
