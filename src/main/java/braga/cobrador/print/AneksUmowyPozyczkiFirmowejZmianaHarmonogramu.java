/*
 * Builds the printed text of an annex to a company loan agreement that replaces one buy-out price
 * clause with another, and packages it as a Paragon record. decorate fills the placeholders of
 * getTemplate from the PozyczkaFirmowa given at construction. It then computes an Adler32 hash of
 * the filled text through the inherited getHashCode and stores both the record and the printable
 * text on the BTWydruk base. The printable text is the filled template plus a "#hash#" footer,
 * while the record keeps the text without that footer.
 */
package braga.cobrador.print;

import braga.cobrador.model.Paragon;
import braga.cobrador.model.PozyczkaFirmowa;
import braga.cobrador.utils.KwotaSlownie;
import braga.cobrador.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class AneksUmowyPozyczkiFirmowejZmianaHarmonogramu extends BTWydruk {
    /**
     * Set once in the constructor and read only inside decorate, so the printout reflects this
     * object's state at the moment decorate runs.
     */
    private final PozyczkaFirmowa pozyczkaFirmowa;

    public AneksUmowyPozyczkiFirmowejZmianaHarmonogramu(PozyczkaFirmowa pozyczkaFirmowa) {
        this.pozyczkaFirmowa = pozyczkaFirmowa;

    }

    @Override
    public void decorate() {


        // The same year-month-day string, with hyphens, fills both signature lines of the
        // template.
        long now = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date nowDate = new Date(now);
        String nowContent = simpleDateFormat.format(nowDate);
        DecimalFormat moneyFormat = new DecimalFormat("0.00");
        DecimalFormat intFormat = new DecimalFormat("0");

        Map<String, String> params = new HashMap<String, String>();

        params.put("now", nowContent);
        // numer_umowy appears twice in the template, in the heading and in clause 1, and
        // StringSubstitutor replaces every occurrence from this one entry.
        params.put("numer_umowy", pozyczkaFirmowa.numerUmowy);
        params.put("data_umowy", pozyczkaFirmowa.dataUdzielenia);
        // Both amounts go in through their toString, so their printed form follows that type
        // rather than a fixed decimal pattern; a null amount throws here before any content is
        // set.
        params.put("kwotaWykupuNetto", pozyczkaFirmowa.kwotaWykupuNetto.toString());
        params.put("kwotaWykupuNettoLight", pozyczkaFirmowa.kwotaWykupuNettoLight.toString());
        // Each figure is paired with its KwotaSlownie.translacja result; the old clause gets the
        // plain pair and the replacing clause gets the Light pair.
        params.put("kwotaWykupuNettoSlownie", KwotaSlownie.translacja(pozyczkaFirmowa.kwotaWykupuNetto));
        params.put("kwotaWykupuNettoLightSlownie", KwotaSlownie.translacja(pozyczkaFirmowa.kwotaWykupuNettoLight));
        String content = new StringSubstitutor(params).replace(getTemplate());

        // The hash covers only the filled template, before the footer is appended, so the footer
        // can carry it and the stored body reproduces it.
        String hashCode = getHashCode(content);

        Paragon paragon = new Paragon();
        // The annex has no receipt number, sequence or amount, so those fields stay empty or null,
        // and the PARAGON_SEQUENCE_NUMBER counter is not advanced.
        paragon.numer = "";
        paragon.numerKolejny = null;
        // printContent gets its own copy of the body without the hash footer, so the record and
        // the printout differ only by that footer.
        paragon.printContent = String.copyValueOf(content.toCharArray());
        paragon.hash = hashCode;
        paragon.kwota = null;
        paragon.kodKlienta = pozyczkaFirmowa.kodKlienta;
        paragon.numerUmowy = pozyczkaFirmowa.numerUmowy;
        paragon.dataWystawienia = Utils.currentData();
        // This is the same tag the leasing deferral annex uses, so records of both kinds share it.
        paragon.tag = "ANEKS_LEASINGU";

        // Overwritten two lines later; the content that remains is the body, ten spaces, "#hash#"
        // and four newlines, e.g. a hash of 123 ends the text with "          #123#".
        this.setContent(content);
        String contentFooter = content + "          #" + hashCode + "#";
        this.setContent(contentFooter + "\n\n\n\n");
        this.setParagon(paragon);
    }

    /**
     * The two §5 clauses are identical except that the first uses the plain amounts and the second
     * the Light ones. Every ${...} name must match a key put in decorate, because
     * StringSubstitutor leaves an unmatched placeholder as literal text.
     */
    protected String getTemplate() {
        return "------------------------------------------\n" +
                "ANEKS DO UMOWY POŻYCZKI FIRMOWEJ NR ${numer_umowy} Z DNIA ${data_umowy}\n" +
                "\n" +
                "1. Aneks, zgodnym postanowieniem stron, wprowadza do umowy nr ${numer_umowy} następujące zmiany:\n" +
                "\n" +
                "Określoną w § 5 pkt. 1 treść: Z tytułu zawartej umowy leasingu Leasingobiorca zobowiązany jest " +
                "zapłacić Pożyczkodawcy opłaty, o których mowa w §3 oraz wszelkie inne należności przewidziane niniejszą " +
                "umową wraz z odsetkami za opóźnienie w ich zapłacie o ile takie opóźnienie wystąpiło. Po uiszczeniu powyższych opłat i zakończeniu okresu podstawowego " +
                "Leasingobiorca ma prawo do nabycia przedmiotu leasingu za cenę równą ${kwotaWykupuNetto} PLN netto (słownie złotych: ${kwotaWykupuNettoSlownie} ) plus podatek od towarów i usług (VAT) w wysokości zgodnej z obowiązującymi przepisami. Termin w którym Leasingobiorca może skorzystać z powyższego prawa wynosi 7 dni od daty zakończenia podstawowego okresu niniejszej umowy. Naliczenie wszelkich należności związanych z wykonywaniem umowy i wynikających z jej warunków spoczywa na Leasingobiorcy również po dokonaniu sprzedaży " +
                "przedmiotu leasingu na warunkach określonych powyżej, co nie zwalnia Leasingobiorcy od zapłaty należności w przypadku gdy zostaną ujawnione okoliczności z których wynikać będzie, iż Leasingobiorca zobowiązany " +
                "jest do zapłaty na rzecz Leasingodawca nie uiszczonych wcześniej należności. " +
                "Skorzystanie z powyższego prawa jest zależne od swobodnej decyzji Leasingobiorcy.\n" +
                "\n" +
                "zastępuje się treścią:\n" +
                "\n" +
                "Określoną w § 5 pkt. 1 treść: Z tytułu zawartej umowy leasingu Leasingobiorca zobowiązany jest " +
                "zapłacić Pożyczkodawcy opłaty, o których mowa w §3 oraz wszelkie inne należności przewidziane niniejszą " +
                "umową wraz z odsetkami za opóźnienie w ich zapłacie o ile takie opóźnienie wystąpiło. Po uiszczeniu powyższych opłat i zakończeniu okresu podstawowego " +
                "Leasingobiorca ma prawo do nabycia przedmiotu leasingu za cenę równą ${kwotaWykupuNettoLight} PLN netto (słownie złotych: ${kwotaWykupuNettoLightSlownie} ) plus podatek od towarów i usług (VAT) w wysokości zgodnej z obowiązującymi przepisami. Termin w którym Leasingobiorca może skorzystać z powyższego prawa wynosi 7 dni od daty zakończenia podstawowego okresu niniejszej umowy. Naliczenie wszelkich należności związanych z wykonywaniem umowy i wynikających z jej warunków spoczywa na Leasingobiorcy również po dokonaniu sprzedaży " +
                "przedmiotu leasingu na warunkach określonych powyżej, co nie zwalnia Leasingobiorcy od zapłaty należności w przypadku gdy zostaną ujawnione okoliczności z których wynikać będzie, iż Leasingobiorca zobowiązany " +
                "jest do zapłaty na rzecz Leasingodawca nie uiszczonych wcześniej należności. " +
                "Skorzystanie z powyższego prawa jest zależne od swobodnej decyzji Leasingobiorcy.\n" +
                "\n" +
                "2. Pozostałe postanowienia umowy nie ulegają zmianie.\n" +
                "3. Aneks sporządzono w dwóch jednobrzmiących egzemplarzach po jednym dla każdej ze stron.\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "    ----------------------------------\n" +
                "                 ${now}\n" +
                " podpis przedstawiciela Pożyczkodawcy\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "    ----------------------------------\n" +
                "                 ${now}\n" +
                "         podpis Pożyczkobiorcy\n" +
                "\n" +
                "\n" +
                "------------------------------------------\n" +
                "\n" +
                "\n";
    }
}
