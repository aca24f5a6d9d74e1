/*
 * Prints the confirmation for buying out a claim with a new loan: a payment receipt followed by a
 * transfer confirmation. decorate builds a Wplata for the buyout payment and picks a receipt type
 * for it. It decorates that receipt and keeps its text. It then builds the transfer section with
 * the amount, the source and target companies and the contract numbers, hashes that section and
 * records it in a Paragon.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.Produkt;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.WierzytelnoscToPozyczka;
import braga.cobrador.model.Wplata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WykupWierzytelnosci extends BTWydruk {
    private final WierzytelnoscToPozyczka wierzytelnoscToPozyczka;
    /**
     * Null until decorate has run; after that it holds the already decorated payment receipt.
     */
    protected BTWydruk paragonWplaty;

    public WykupWierzytelnosci(WierzytelnoscToPozyczka wierzytelnoscToPozyczka) {
        this.wierzytelnoscToPozyczka = wierzytelnoscToPozyczka;
    }

    public BTWydruk getParagonWplaty() {
        return paragonWplaty;
    }

    @Override
    public void decorate() {
        Klient k = wierzytelnoscToPozyczka.getWierzytelnosc().getKlient();
        long now = System.currentTimeMillis();
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date date_now = new Date(now);
        String kwota;

        Wplata wplata = new Wplata();
        wplata.guid = wierzytelnoscToPozyczka.getWierzytelnosc().guid;
        wplata.kwotaWplaty = wierzytelnoscToPozyczka.wplata;

        // True when the claim's recorded payments plus the loan's paid amount, parsed from text,
        // sum above zero. For example, 0 and "0.00" give false.
        boolean mamZaplacone =
                wierzytelnoscToPozyczka.getWierzytelnosc().getMeta().zaplacono.doubleValue() +
                        Double.parseDouble(wierzytelnoscToPozyczka.getWierzytelnosc().getPozyczka().zaplacono) > 0;

        // Only a PSZCZOLKA90 loan with some payment made is booked against a new Pozyczka, which
        // has an empty id and the buyout contract number. Every other case books the payment on
        // the claim itself.
        if (wierzytelnoscToPozyczka.getWierzytelnosc().getPozyczka().idProdukt.equals(Produkt.PSZCZOLKA90) && mamZaplacone) {
            wplata.pozyczka = new Pozyczka();
            wplata.pozyczka.idPozyczka = "";
            wplata.pozyczka.numerUmowy = wierzytelnoscToPozyczka.numerUmowy;
            wplata.pozyczka.kodKlienta = k.kod;
            wplata.pozyczka.idFirma = wierzytelnoscToPozyczka.idFirma;

            paragonWplaty = new PotwierdzenieWplatyNaPozyczke(wplata);
        } else {
            wplata.wierzytelnosc = wierzytelnoscToPozyczka.getWierzytelnosc();

            paragonWplaty = new PotwierdzenieWplatyNaWierzytelnosc(wplata);
        }
        // The receipt is decorated here so that its text can be placed ahead of this printout's
        // own section.
        paragonWplaty.decorate();
        String content = paragonWplaty.getContent();
        String body = "";

        body += "--------------------------------" + "\n";
        body += "Potwierdzenie przelewu przedmiotu pożyczki dla" + "\n";
        body += k.imie + " " + k.nazwisko + " " + k.pesel + "\n";
        body += "\n";

        // The amount source depends on the product. TRZYDZIESTKA uses the loan capital,
        // PSZCZOLKA90 uses the new-loan capital from the claim meta, and anything else uses the
        // claim's remaining capital. For example, "1500" formats to "1500,00" under a Polish
        // default locale.
        if (wierzytelnoscToPozyczka.getWierzytelnosc().getPozyczka().idProdukt.equals(Produkt.TRZYDZIESTKA)) {
            kwota = String.format(Locale.getDefault(), "%.2f", Double.parseDouble(wierzytelnoscToPozyczka.getWierzytelnosc().getPozyczka().kapital));
        } else if (wierzytelnoscToPozyczka.getWierzytelnosc().getPozyczka().idProdukt.equals(Produkt.PSZCZOLKA90)) {
            kwota = String.format(Locale.getDefault(), "%.2f", wierzytelnoscToPozyczka.getWierzytelnosc().getMeta().p90KapitalNowejPozyczki);
        } else {
            kwota = String.format(Locale.getDefault(), "%.2f", Double.parseDouble(wierzytelnoscToPozyczka.getWierzytelnosc().kapitalPozostalo));
        }

        body += "Kwoty: " + kwota + " PLN" + "\n";
        body += "\n";
        body += "Z: " + wierzytelnoscToPozyczka.getFirma().nazwaParagon + "\n";
        body += "Numer umowy: " + wierzytelnoscToPozyczka.numerUmowy + "\n";
        body += "\n";
        body += "Do: " + wierzytelnoscToPozyczka.getWierzytelnosc().getFirma().nazwaParagon + "\n";
        body += "Numer wierzytelności: " + wierzytelnoscToPozyczka.getWierzytelnosc().numerUmowy + "\n";
        body += "\n";
        body += "Potwierdzam: " + Uzytkownik.getCurrentUser().pelnaNazwa + "\n";
        body += "\n"; //margines
        body += UstawienieDAO.get("PARAGON_FOOTER").wartosc + "\n";
        body += "--------------------------------" + "\n";
        // The hash covers only this transfer section, not the receipt text that is prepended when
        // the content is set.
        String hash = this.getHashCode(body);

        Paragon paragon_wrt = new Paragon();
        paragon_wrt.printContent = String.copyValueOf(body.toCharArray());
        paragon_wrt.hash = hash;
        // Stores the formatted text, so its decimal separator follows the default locale.
        paragon_wrt.kwota = kwota;
        paragon_wrt.kodKlienta = wierzytelnoscToPozyczka.getWierzytelnosc().kodKlienta;
        paragon_wrt.numerUmowy = wierzytelnoscToPozyczka.getWierzytelnosc().numerUmowy;
        paragon_wrt.dataWystawienia = full.format(date_now);
        paragon_wrt.tag = "WYKUP_WIERZYTELNOSCI";
        body += "          #" + hash + "#";
        body += "\n\n\n\n";
        // The receipt text comes first, then the hashed section with its hash trailer and blank
        // lines.
        setContent(content + body);

        setParagon(paragon_wrt);
    }
}
