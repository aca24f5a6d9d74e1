/*
 * Prints the confirmation of a payment on a Faktura. Unlike the other receipts, it builds the text
 * by plain string concatenation rather than a template. The text is hashed, stored in a Paragon
 * tagged WPLATA_FAKTURA and printed with the hash marker appended.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Faktura;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.WplataNaFakture;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PotwierdzenieWplatyNaFakture extends BTWydruk {

    protected WplataNaFakture wplata;

    public PotwierdzenieWplatyNaFakture(WplataNaFakture w) {
        this.wplata = w;
    }

    @Override
    public void decorate() {

        this.setNumerParagonu();

        // One timestamp feeds both the printed date and dataWystawienia, so the two cannot differ.
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date dt = new Date(currentTime);

        Faktura faktura = this.wplata.faktura;

        String content = "--------------------------------\n";
        content += UstawienieDAO.get("PARAGON_HEADER").wartosc        + "\n";
        content += "Data: " + sdf.format(dt) + "\n";
        content += "Numer paragonu:  " + this.paragonNumer + "\n\n";

        content += "Powierdzam przyjęcie wpłaty od: \n";
        content += faktura.getKlient().imie + " " + faktura.getKlient().nazwisko + " " + faktura.getKlient().pesel + "\n\n";
        // String.format without an explicit Locale still uses the default format locale, so "200"
        // prints as "200.00" or "200,00". A non-numeric kwotaWplaty throws NumberFormatException
        // here.
        content += "Na kwotę: " + String.format("%.2f", Double.parseDouble(this.wplata.kwotaWplaty)) + " PLN\n\n";
        content += "Na rzecz: " + faktura.getFirma().nazwaParagon + "\n\n";
        content += "Numer faktury: " + faktura.numerFaktury + "\n\n";
        content += "Przyjmujący: " + Uzytkownik.getCurrentUser().pelnaNazwa + "\n\n";
        content += UstawienieDAO.get("PARAGON_FOOTER").wartosc + "\n";
        content += "--------------------------------\n";

        // The hash covers the text before the hash marker and trailing newlines are appended.
        String hash = getHashCode(content);
        Paragon paragon = new Paragon();
        paragon.numer = this.paragonNumer;
        paragon.numerKolejny = this.paragonNumerSekwencji;
        paragon.printContent = String.copyValueOf(content.toCharArray());
        paragon.hash = hash;
        paragon.kwota = this.wplata.kwotaWplaty;
        paragon.kodKlienta = faktura.getKlient().kod;
        // The invoice number goes into the Paragon's contract-number field.
        paragon.numerUmowy = faktura.numerFaktury;
        paragon.dataWystawienia = sdf.format(dt);
        paragon.tag = "WPLATA_FAKTURA";

        String output = content + "          #" + hash + "#";
        output += "\n\n\n\n";

        this.setContent(output);
        this.setParagon(paragon);

    }

}
