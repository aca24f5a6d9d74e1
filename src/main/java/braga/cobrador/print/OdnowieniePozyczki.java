/*
 * Builds the printout for a loan renewal from an Odnowienie. decorate first prints a payment
 * receipt for the renewal costs against the old loan through PotwierdzenieWplatyNaPozyczke. It
 * then appends a confirmation that the old loan's remaining capital moves from the new loan's firm
 * to the old loan's firm. The final content is the payment receipt text followed by the renewal
 * text. Only the renewal text is hashed and stored in this object's Paragon. getParagonWplaty
 * returns null until decorate has run.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Odnowienie;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Produkt;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wplata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OdnowieniePozyczki extends BTWydruk {

    /**
     * Payment receipt built inside decorate; it stays null before decorate is called.
     */
    protected PotwierdzenieWplatyNaPozyczke paragonWplaty;
    protected Odnowienie odnowienie;

    public OdnowieniePozyczki(Odnowienie odnowienie) {
        this.odnowienie = odnowienie;
    }

    public PotwierdzenieWplatyNaPozyczke getParagonWplaty() {
        return paragonWplaty;
    }

    @Override
    public void decorate() {
        Wplata w = new Wplata();
        w.pozyczka = this.odnowienie.staraPozyczka;
        // w.pozyczka is the same object as staraPozyczka, so the old loan's idFirma changed here
        // for the payment receipt is put back once that receipt is decorated.
        String idFirmaStarej = w.pozyczka.idFirma;
        // The receipt carries the new loan's firm only for a PSZCZOLKA90 loan with something
        // already paid, for example zaplacono "12.50" parsed to 12.5 > 0. In every other case the
        // old firm stays on the receipt.
        if (w.pozyczka.idProdukt.equals(Produkt.PSZCZOLKA90)) {
            if (Double.parseDouble(w.pozyczka.zaplacono) > 0) {
                w.pozyczka.idFirma = this.odnowienie.nowaPozyczka.idFirma;
            }
        }
        w.kwotaWplaty = this.odnowienie.kwotaWplatyKosztow;

        // The payment takes the old loan's guid only when that guid is non-empty; otherwise w.guid
        // keeps whatever Wplata starts with.
        if (w.pozyczka.guid.length() > 0) {
            w.guid = w.pozyczka.guid;
        }

        Klient k = this.odnowienie.staraPozyczka.getKlient();

        this.paragonWplaty = new PotwierdzenieWplatyNaPozyczke(w);
        this.paragonWplaty.decorate();
        // The restore comes after the receipt is decorated and before the "Do:" line reads
        // staraPozyczka.getFirma(), so that line shows the old loan's own firm.
        w.pozyczka.idFirma = idFirmaStarej;
        String template = this.paragonWplaty.getContent();

        // The renewal gets its own receipt number, requested after the payment receipt has been
        // fully built.
        this.setNumerParagonu();

        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date dt = new Date(currentTime);

        //header
        String content = "--------------------------------\n";
        content += "Potwierdzenie przelewu przedmiotu pożyczki dla\n";

        content += k.imie + " " + k.nazwisko + " " + k.pesel + "\n\n";

        // The remaining capital is stored as a string, parsed and printed with two decimals in the
        // default locale. For example "1500" becomes "1500.00", or "1500,00" under a Polish
        // locale. paragon.kwota below keeps the raw string.
        content += "Kwoty: " + String.format(Locale.getDefault(), "%.2f", Double.parseDouble(this.odnowienie.staraPozyczka.kapitalPozostalo)) + " PLN\n\n";
        content += "Z: " + this.odnowienie.nowaPozyczka.getFirma().nazwaParagon + "\n";
        content += "Numer umowy: " + this.odnowienie.nowaPozyczka.numerUmowy + "\n\n";
        content += "Do: " + this.odnowienie.staraPozyczka.getFirma().nazwaParagon + "\n";
        content += "Numer umowy: " + this.odnowienie.staraPozyczka.numerUmowy + "\n\n";
        content += "Potwierdzam: " + Uzytkownik.getCurrentUser().pelnaNazwa + "\n\n";

        content += UstawienieDAO.get("PARAGON_FOOTER").wartosc + "\n";

        //footer
        content += "--------------------------------\n";

        // The hash covers only the renewal part, not the payment receipt template in front of it
        // and not the hash line added afterwards. printContent stores this same unhashed text.
        String hash = getHashCode(content);
        Paragon paragon = new Paragon();
        paragon.numer = this.paragonNumer;
        paragon.numerKolejny = this.paragonNumerSekwencji;
        paragon.printContent = String.copyValueOf(content.toCharArray());
        paragon.hash = hash;
        paragon.kwota = this.odnowienie.staraPozyczka.kapitalPozostalo;
        paragon.kodKlienta = k.kod;
        paragon.numerUmowy = this.odnowienie.nowaPozyczka.numerUmowy;
        paragon.dataWystawienia = sdf.format(dt);
        paragon.tag = "ODNOWIENIE";

        content += "          #" + hash + "#";

        content += "\n\n\n\n";

        // The payment receipt comes first, then the renewal confirmation with its hash marker.
        setContent(template + content);
        setParagon(paragon);

    }

}
