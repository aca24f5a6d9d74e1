/*
 * Produces a printable leasing annex that replaces the buyout-price clause, together with a
 * receipt record that carries a hash of the text. decorate fills the template from the leasing's
 * contract number and date, both buyout amounts in digits and in words, and the product name. It
 * then hashes the filled text and sets the content to that text with the hash appended. The
 * Paragon keeps the unhashed text. Unlike payment printouts, the receipt has no amount, number or
 * sequence.
 */
package braga.cobrador.print;

import braga.cobrador.model.Leasing;
import braga.cobrador.model.Paragon;
import braga.cobrador.utils.KwotaSlownie;
import braga.cobrador.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class AneksUmowyLeasinguZwrotnego extends BTWydruk {

    /**
     * Set only by the constructor; every value in the printout is read from it when decorate runs.
     */
    private final Leasing leasing;

    public AneksUmowyLeasinguZwrotnego(Leasing leasing) {
        this.leasing = leasing;
    }

    @Override
    public void decorate() {

        // ${now} is the device's current day as year-month-day with dashes and appears under both
        // signature lines. The paragon's dataWystawienia comes from Utils.currentData instead, a
        // separate source.
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = new Date(currentTime);

        DecimalFormat formatMoney = new DecimalFormat("0.00");
        DecimalFormat formatMonth = new DecimalFormat("0");


        Map<String, String> mapa = new HashMap<>();

        mapa.put("now", formatter.format(date));
        mapa.put("numer_umowy", this.leasing.numerUmowy);
        mapa.put("data_umowy", this.leasing.dataUdzielenia);
        // Both buyout amounts are inserted through their own toString, without money formatting,
        // so neither may be null.
        mapa.put("kwotaWykupuNetto", this.leasing.kwotaWykupuNetto.toString());
        mapa.put("kwotaWykupuNettoLight", this.leasing.kwotaWykupuNettoLight.toString());
        // KwotaSlownie.translacja writes the amount out in words for the "słownie złotych" parts
        // of the clause.
        mapa.put("kwotaWykupuNettoSlownie", KwotaSlownie.translacja(this.leasing.kwotaWykupuNetto));
        mapa.put("kwotaWykupuNettoLightSlownie", KwotaSlownie.translacja(this.leasing.kwotaWykupuNettoLight));
        mapa.put("PRODUKT_W_DOPELNIACZU", leasing.getProdukt().nazwaMarketingowaDopelniacz);

        StringSubstitutor sub = new StringSubstitutor(mapa);
        // The template holds the buyout clause twice, first with kwotaWykupuNetto as the wording
        // being replaced and then with kwotaWykupuNettoLight as its replacement. Swapping the two
        // keys would reverse the old and new prices.
        String finalTemplate = sub.replace(getTemplate());

        // The hash is taken before the marker is appended, so it covers only the filled template.
        // getHashCode is inherited from BTWydruk.
        String hash = this.getHashCode(finalTemplate);

        Paragon paragon = new Paragon();
        // No number, sequence or amount is set because this annex records no payment; kodKlienta
        // and numerUmowy link it to the contract instead.
        paragon.numer = "";
        paragon.numerKolejny = null;
        // printContent keeps the text without the hash marker and trailing newlines, which is
        // exactly the text that was hashed.
        paragon.printContent = String.copyValueOf(finalTemplate.toCharArray());
        paragon.hash = hash;
        paragon.kwota = null;
        paragon.kodKlienta = this.leasing.kodKlienta;
        paragon.numerUmowy = this.leasing.numerUmowy;
        paragon.dataWystawienia = Utils.currentData();
        paragon.tag = "ANEKS_LEASINGU";

        // The content is set twice. The later call passes the template followed by ten spaces, the
        // hash between # signs and four newlines.
        this.setContent(finalTemplate);

        //dopisanie hash na końcu
        finalTemplate += "          #"+hash+"#";
        this.setContent(
                finalTemplate+"\n\n\n\n"
        );

        this.setParagon(paragon);
    }

    /**
     * Separators here are 42 dashes, wider than the 32 used by the renewal annex. ${numer_umowy}
     * and ${now} each appear twice.
     */
    protected String getTemplate(){
        return
                "------------------------------------------\n"
                        +"ANEKS DO UMOWY ${PRODUKT_W_DOPELNIACZU} NR ${numer_umowy} Z DNIA ${data_umowy}\n"
                        + "\n"
                        + "1. Aneks, zgodnym postanowieniem stron, wprowadza do umowy nr ${numer_umowy} następujące zmiany:\n"
                        + "\n"
                        + "Określoną w § 5 pkt. 1 treść:"
                        + " Z tytułu zawartej umowy leasingu Leasingobiorca zobowiązany jest zapłacić Leasingodawcy opłaty leasingowe,"
                        + " o których mowa w §3 oraz wszelkie inne należności przewidziane niniejszą umową wraz z odsetkami za opóźnienie w"
                        + " ich zapłacie o ile takie opóźnienie wystąpiło. Po uiszczeniu powyższych opłat i zakończeniu okresu podstawowego Leasingobiorca ma prawo"
                        + " do nabycia przedmiotu leasingu za cenę równą ${kwotaWykupuNetto} PLN netto (słownie złotych: ${kwotaWykupuNettoSlownie} )"
                        + " plus podatek od towarów i usług (VAT) w wysokości zgodnej z obowiązującymi przepisami. Termin w którym Leasingobiorca może skorzystać z powyższego prawa wynosi 7 dni od daty zakończenia podstawowego okresu niniejszej umowy. Naliczenie wszelkich należności związanych z wykonywaniem umowy i wynikających z jej warunków spoczywa na Leasingobiorcy również po dokonaniu sprzedaży przedmiotu leasingu na warunkach określonych powyżej, co nie zwalnia Leasingobiorcy od zapłaty należności w przypadku gdy zostaną ujawnione okoliczności z których wynikać będzie, iż Leasingobiorca zobowiązany jest do zapłaty na rzecz Leasingodawca nie uiszczonych wcześniej należności. Skorzystanie z powyższego prawa jest zależne od swobodnej decyzji Leasingobiorcy.\n"
                        + "\n"
                        + "zastępuje się treścią:\n"
                        + "\n"
                        + "Określoną w § 5 pkt. 1 treść:"
                        + " Z tytułu zawartej umowy leasingu Leasingobiorca zobowiązany jest zapłacić Leasingodawcy opłaty leasingowe,"
                        + " o których mowa w §3 oraz wszelkie inne należności przewidziane niniejszą umową wraz z odsetkami za opóźnienie w"
                        + " ich zapłacie o ile takie opóźnienie wystąpiło. Po uiszczeniu powyższych opłat i zakończeniu okresu podstawowego Leasingobiorca ma prawo"
                        + " do nabycia przedmiotu leasingu za cenę równą ${kwotaWykupuNettoLight} PLN netto (słownie złotych: ${kwotaWykupuNettoLightSlownie} )"
                        + " plus podatek od towarów i usług (VAT) w wysokości zgodnej z obowiązującymi przepisami. Termin w którym Leasingobiorca może skorzystać z powyższego prawa wynosi 7 dni od daty zakończenia podstawowego okresu niniejszej umowy. Naliczenie wszelkich należności związanych z wykonywaniem umowy i wynikających z jej warunków spoczywa na Leasingobiorcy również po dokonaniu sprzedaży przedmiotu leasingu na warunkach określonych powyżej, co nie zwalnia Leasingobiorcy od zapłaty należności w przypadku gdy zostaną ujawnione okoliczności z których wynikać będzie, iż Leasingobiorca zobowiązany jest do zapłaty na rzecz Leasingodawca nie uiszczonych wcześniej należności. Skorzystanie z powyższego prawa jest zależne od swobodnej decyzji Leasingobiorcy.\n"
                        + "\n"
                        + "2. Pozostałe postanowienia umowy nie ulegają zmianie.\n"
                        + "3. Aneks sporządzono w dwóch jednobrzmiących egzemplarzach po jednym dla każdej ze stron.\n"
                        + "\n"
                        + "\n"
                        + "\n"
                        + "\n"
                        + "\n"
                        + "\n"
                        + "    ----------------------------------\n"
                        + "                 ${now}\n"
                        + " podpis przedstawiciela Leasingodawcy\n"
                        + "\n"
                        + "\n"
                        + "\n"
                        + "\n"
                        + "\n"
                        + "\n"
                        + "    ----------------------------------\n"
                        + "                 ${now}\n"
                        + "         podpis Leasingobiorcy\n"
                        + "\n"
                        + "\n"
                        + "------------------------------------------\n"
                        + "\n"
                        + "\n"
                ;
    }
}
