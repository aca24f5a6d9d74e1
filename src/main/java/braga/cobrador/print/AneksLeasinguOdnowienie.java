/*
 * Renders a printable leasing renewal annex for an AnekeUmowyLeasinguOperacja and wraps it in a
 * receipt record. decorate gathers values from settings and from the leasing's company, client,
 * metadata and product into a placeholder map. It fills the ${...} markers of getTemplate with
 * StringSubstitutor, then hands the text to setContent and a Paragon to setParagon. The
 * operation's leasing and kwotaWplaty must be set before decorate runs, since both are
 * dereferenced.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.ops.AnekeUmowyLeasinguOperacja;
import braga.cobrador.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class AneksLeasinguOdnowienie extends BTWydruk{

    protected AnekeUmowyLeasinguOperacja ops;

    public AneksLeasinguOdnowienie (AnekeUmowyLeasinguOperacja ops) {
        this.ops = ops;
    }

    @Override
    public void decorate() {

        Map<String, String> mapa = new HashMap<>();
        // The value is 32 dashes. The same ${line} frames both the header and the footer, so
        // changing it changes all four separator lines.
        mapa.put("line", "--------------------------------");
        // Header and footer come from the PARAGON_HEADER and PARAGON_FOOTER settings.
        // UstawienieDAO.get must return an entry for each key, because wartosc is read directly.
        mapa.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
        mapa.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);
        mapa.put("MIEJSCOWOSC", ops.leasing.getFirma().miejscowosc);
        // ${DATA} is used twice, in the place-and-date line and in the "Dnia ... pomiędzy" line,
        // so both show the same current date.
        mapa.put("DATA", Utils.currentData());
        mapa.put("NUMER_UMOWY", ops.leasing.numerUmowy);
        mapa.put("DATA_UMOWY", ops.leasing.dataUdzielenia);
        mapa.put("NAZWA_FIRMY", ops.leasing.getFirma().nazwaParagon);
        mapa.put("IMIE_KLIENTA", ops.leasing.getKlient().imie);
        mapa.put("NAZWISKO_KLIENTA", ops.leasing.getKlient().nazwisko);
        mapa.put("ADRES_ZAMIESZKANIA", ops.leasing.getKlient().getAdres());
        mapa.put("PESEL", ops.leasing.getKlient().pesel);
        mapa.put("OKRES_ANEKSOWANIA", ops.leasing.getMeta().aneksPrzedluzenieOkres);
        // Only the annex cost goes through Utils.formatMoney; the other metadata values are
        // inserted as stored.
        mapa.put("KOSZTY_ANEKSU", Utils.formatMoney(ops.leasing.getMeta().aneksSumaKosztow));
        mapa.put("DATA_OSTATNIEJ_RATY", ops.leasing.getMeta().dataOstatniejRaty);
        // This key appears three times in the template: in the title, the preamble and clause III.
        mapa.put("PRODUKT_W_DOPELNIACZU", ops.leasing.getProdukt().nazwaMarketingowaDopelniacz);


        StringSubstitutor sub = new StringSubstitutor(mapa);
        // Each ${KEY} is replaced by its map entry, and a marker with no matching key stays in the
        // text unchanged.
        String finalTemplate = sub.replace(getTemplate());

        Paragon paragon = new Paragon();
        // Number and sequence are taken from the inherited paragonNumer and paragonNumerSekwencji
        // as they stand when decorate runs.
        paragon.numer = paragonNumer;
        paragon.numerKolejny = paragonNumerSekwencji;
        paragon.printContent = String.copyValueOf(finalTemplate.toCharArray());
        // The receipt amount is the annex payment, not the KOSZTY_ANEKSU cost. Double.toString
        // gives text such as "150.0".
        paragon.kwota = ops.kwotaWplaty.toString();
        paragon.kodKlienta = ops.leasing.getKlient().kod;
        paragon.dataWystawienia = Utils.currentData();
        // The service-payment tag marks this receipt, and its printContent is the same filled
        // template passed to setContent.
        paragon.tag = "WPLATA_USLUGA";

        setContent(finalTemplate);
        setParagon(paragon);
    }

    /**
     * Protected so a subclass can supply other wording. Its ${...} keys must match those put into
     * the map in decorate.
     */
    protected String getTemplate() {
        return "${line}\n" +
                "${header}\n" +
                "${line}\n" +
                "${MIEJSCOWOSC} ${DATA} \n" +
                "(Miejscowość i Data)\n" +
                "\n" +
                "ANEKS DO UMOWY ${PRODUKT_W_DOPELNIACZU}\n"+
                "NR ${NUMER_UMOWY} Z DNIA ${DATA_UMOWY}\n" +
                "\n" +
                "Dnia ${DATA}  pomiędzy:\n" +
                "${NAZWA_FIRMY}\n" +
                "\n" +
                "zwanym dalej Leasingodawcą, a:\n" +
                "\n" +
                "${IMIE_KLIENTA} ${NAZWISKO_KLIENTA}\n" +
                "(imię i nazwisko)\n" +
                "${ADRES_ZAMIESZKANIA}\n" +
                "(adres)\n"+
                "${PESEL}  \n"+
                " (PESEL)  \n"+
                "\n" +
                "zwanym w dalszej części Leasingobiorcą\n" +
                "zostaje zawarty aneks do umowy ${PRODUKT_W_DOPELNIACZU} o następującej treści:\n" +
                "\n" +
                "I) Zmianie ulegnie:\n" +
                "1. Paragraf 1 pkt 2 ULO\n" +
                "Na podstawie niniejszego aneksu przedmiot leasingu będzie użytkowany przez Leasingobiorcę do dnia ${DATA_OSTATNIEJ_RATY}\n" +
                "2. Paragraf 2 pkt 1 OWUL\n" +
                "Aneks zostaje zawarty na okres ${OKRES_ANEKSOWANIA} i wchodzi w życie w dniu jej zawarcia.\n" +
                "\n" +
                "II) Strony zgodnie postanawiają, iż dodatkowy koszt netto leasingu za okres na jaki zostaje zawarty niniejszy aneks wynosi ${KOSZTY_ANEKSU}.\n" +
                "\n" +
                "III) Wysokość rat leasingowych pozostaje bez zmian zgodnie z harmonogramem stanowiącym integralną część umowy ${PRODUKT_W_DOPELNIACZU} nr ${NUMER_UMOWY} z dnia ${DATA_UMOWY}.\n"+
                ".\n"+
                "\n" +
                "\n" +
                "\n" +
                "data i podpis Leasingobiorcy\n"+
                "\n" +
                "\n" +
                "${line}\n"+
                "${footer}\n" +
                "${line}\n";
    }
}
