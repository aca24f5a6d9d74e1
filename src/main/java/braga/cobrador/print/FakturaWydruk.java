/*
 * Renders a VAT invoice from a Faktura as fixed-width text, 42 characters per table row. decorate
 * fills a top template with dates, seller and buyer data and a header from the settings. It then
 * appends a two-row table block per invoice position while summing net and gross totals. Last, it
 * fills a bottom template with those totals, the current user's name and a footer setting. The
 * result replaces the base content, and no hash or Paragon record is produced.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Faktura;
import braga.cobrador.model.PozycjaFaktury;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class FakturaWydruk extends BTWydruk {
    protected Faktura faktura;
    /**
     * Read in decorate by unboxing, so it must hold true or false, never null, when decorate runs.
     */
    protected Boolean duplikat = false;

    public FakturaWydruk(Faktura faktura) {
        this.faktura = faktura;
    }

    public Boolean getDuplikat() {
        return duplikat;
    }

    public void setDuplikat(Boolean duplikat) {
        this.duplikat = duplikat;
    }

    @Override
    public void decorate() {

        long now = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date nowDate = new Date(now);
        String nowContent = simpleDateFormat.format(nowDate);
        // A DecimalFormat built from a pattern uses the default locale's symbols, so 1234.5 prints
        // as 1234.50 or 1234,50 depending on device settings.
        DecimalFormat kwotaFormat = new DecimalFormat("0.00");
        DecimalFormat intFormat = new DecimalFormat("0");

        Map<String, String> params = new HashMap<String, String>();
        params.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
        params.put("now", nowContent);
        params.put("numer_faktury", faktura.numerFaktury);
        params.put("klient_imie_nazwisko", faktura.getKlient().imie + " " + faktura.getKlient().nazwisko);
        // The flat number is appended only when numerLokalu is non-empty: street "Długa", house
        // "5" and flat "3" give "Długa 5/3", and an empty flat gives "Długa 5".
        params.put("klient_ulica",
                faktura.getKlient().ulica +
                        " " + faktura.getKlient().numerDomu +
                        (faktura.getKlient().numerLokalu.equals("") ? "" : "/" + faktura.getKlient().numerLokalu)
        );
        params.put("klient_kod_pocztowy", faktura.getKlient().kodPocztowy);
        params.put("klient_miejscowosc", faktura.getKlient().miescowosc);
        params.put("klient_pesel", faktura.getKlient().pesel);
        params.put("numer_umowy", faktura.getNumerUmowy());
        params.put("dataWystawienia", faktura.dataWystawienia);
        params.put("dataSprzedazy", faktura.getDataSprzedazy());
        params.put("dataPlatnosci", faktura.dataPlatnosci);
        params.put("nazwaFirmy", faktura.getFirma().nazwaParagon);

        // The duplicate line carries its own newline because the template places ${duplikatInfo}
        // directly before the next line, so an original invoice gets no blank line there.
        if (duplikat) {
            params.put("duplikatInfo", "  DUPLIKAT Z DNIA " + Utils.currentData() + "\n");
        } else {
            params.put("duplikatInfo", "");
        }


        String contentHeader = new StringSubstitutor(params).replace(this.getTemplateTop());

        ArrayList<PozycjaFaktury> pozycje = faktura.getPozycje();

        Double razemNetto = 0d;
        Double razemBrutto = 0d;
        int i = 0;
        // Totals build up in the same pass that renders each block; an empty list yields no rows
        // and totals of 0.00.
        for (PozycjaFaktury pozycja : pozycje
        ) {
            razemNetto += pozycja.kwotaNetto;
            razemBrutto += pozycja.kwotaBrutto;
            i++;
            Map<String, String> tabParams = new HashMap<String, String>();
            tabParams.put("numer_linii", String.format("%2s", intFormat.format(i)));
            tabParams.put("usluga_opis", String.format("%21s", pozycja.opis));
            tabParams.put("kwota_netto", String.format("%14s", kwotaFormat.format(pozycja.kwotaNetto)));
            tabParams.put("vat_opis", String.format("%7s", pozycja.stawkaVat));
            tabParams.put("kwota_brutto", String.format("%14s", kwotaFormat.format(pozycja.kwotaBrutto)));
            contentHeader += new StringSubstitutor(tabParams).replace(this.getTemplateLiniiFaktury());
        }

        Map<String, String> footerParams = new HashMap<String, String>();
        // The gross total fills two cells of the bottom row, under "do zapłaty" and under
        // "brutto", each padded to 12 characters, while the net total is padded to 11.
        footerParams.put("razem_brutto", String.format("%12s", kwotaFormat.format(razemBrutto)));
        footerParams.put("razem_netto", String.format("%11s", kwotaFormat.format(razemNetto)));
        footerParams.put("imie_nazwisko_agenta", Uzytkownik.getCurrentUser().pelnaNazwa);
        footerParams.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);
        String contentFooter = new StringSubstitutor(footerParams).replace(this.getTemplateBottom());
        // Replaces the whole content, so calling decorate again rebuilds the text instead of
        // duplicating it.
        this.setContent(contentHeader + contentFooter);
    }

    /**
     * Every ${...} name must match a key put in decorate, because StringSubstitutor leaves an
     * unmatched placeholder as literal text in the printout.
     */
    protected String getTemplateTop() {
        return "------------------------------------------\n" +
                "${header}\n" +
                "------------------------------------------\n" +
                "${duplikatInfo}" +
                "Miejsce wystawienia: Bydgoszcz\n" +
                "Data wystawienia: ${dataWystawienia}\n" +
                "Data sprzedaży: ${dataSprzedazy}\n" +
                "Termin płatności: ${dataPlatnosci}\n" +
                "Forma płatności: przelew\n" +
                "\n" +
                "  Faktura VAT nr: ${numer_faktury}\n" +
                "\n" +
                "SPRZEDAWCA: \n" +
                "${nazwaFirmy}\n" +
                "\n" +
                "NABYWCA:\n" +
                "${klient_imie_nazwisko}, ${klient_ulica}\n" +
                "${klient_kod_pocztowy} ${klient_miejscowosc}, PESEL ${klient_pesel}\n" +
                "\n" +
                "Numer umowy: ${numer_umowy}\n" +
                "\n" +
                "------------------------------------------\n" +
                "|Lp.|towar-usługa          | il. | jedn. |\n" +
                "|    wartość    | stawka |    wartość    |\n" +
                "|     netto     |   VAT  |    brutto     |\n" +
                "------------------------------------------\n";
    }

    /**
     * Filled once per position; with the padding from decorate, each of its two data rows is
     * exactly 42 characters wide, and the quantity is always 1 szt.
     */
    protected String getTemplateLiniiFaktury() {
        return "|${numer_linii} |${usluga_opis} |   1 |  szt. |\n" +
                "|${kwota_netto} |${vat_opis} |${kwota_brutto} |\n" +
                "------------------------------------------\n";
    }

    protected String getTemplateBottom() {
        return "|  do zapłaty |   netto    |    brutto   | \n" +
                "------------------------------------------\n" +
                "|${razem_brutto} |${razem_netto} |${razem_brutto} | \n" +
                "------------------------------------------\n" +
                "\n" +
                "\n" +
                "\n" +
                "fakturę wystawił: ${imie_nazwisko_agenta}\n" +
                "\n" +
                "\n" +
                "\n" +
                "fakturę odebrał:\n" +
                "\n" +
                "\n" +
                "     ${footer}\n" +
                "------------------------------------------\n" +
                "\n" +
                "\n";
    }

}
