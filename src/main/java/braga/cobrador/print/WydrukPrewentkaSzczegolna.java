/*
 * Builds a receipt-width call-to-contact notice that names the specific debt the client is asked
 * to repay. decorate lets the base class assign the notice number. It then collects settings, the
 * current time, client and user values, and a debt description taken from the loan, claim or
 * leasing on the Prewentka. These are substituted into getTemplate and the result is hashed. The
 * number, text, hash and issue time go back onto the Prewentka, and the printout adds a hash
 * trailer.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Prewentka;
import braga.cobrador.model.Uzytkownik;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class WydrukPrewentkaSzczegolna extends BTWydruk {
    protected Prewentka prewentka;

    public WydrukPrewentkaSzczegolna(Prewentka prewentka) {
        this.prewentka = prewentka;
        this.iloscKopi = 1;
    }

    @Override
    public void decorate() {
        // Must run before the inherited prewentkaNumer and prewentkaNumerSekwencji are copied onto
        // the record further down.
        setNumerPrewentki();
        long now = System.currentTimeMillis();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date_now = new Date(now);
        Map<String, String> values = new HashMap<>();
        values.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
        values.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);

        values.put("now", date.format(date_now));
        values.put("nowHour", time.format(date_now));

        values.put("kodKlienta", prewentka.kodKlienta);
        values.put("imieKlienta", prewentka.getKlient().imie);
        values.put("telefonAgenta", Uzytkownik.getCurrentUser().telefon);
        values.put("imieNazwiskoAgenta", Uzytkownik.getCurrentUser().pelnaNazwa);

        // The first source with a non-empty id wins, checked in the order loan, claim, leasing.
        // For example, a record with an empty loan id and a set claim id prints the claim's
        // contract number and creation date, even if a leasing id is also set.
        if (!this.prewentka.pozyczka.idPozyczka.equals("")) {
            // The value is a Polish genitive noun plus the contract number, so it reads correctly
            // after "wynikających z" in the template.
            values.put("rodzajNumerNaleznosci", "pożyczki " + this.prewentka.pozyczka.numerUmowy);
            values.put("dataNaleznosci", this.prewentka.pozyczka.dataUdzielenia);
        } else if (!this.prewentka.wierzytelnosc.idWierzytelnosc.equals("")) {
            values.put("rodzajNumerNaleznosci", "wierzytelności " + this.prewentka.wierzytelnosc.numerUmowy);
            values.put("dataNaleznosci", this.prewentka.wierzytelnosc.dataPowstania);
        } else if (!this.prewentka.leasing.idLeasing.equals("")) {
            values.put("rodzajNumerNaleznosci", "leasingu " + this.prewentka.leasing.numerUmowy);
            values.put("dataNaleznosci", this.prewentka.leasing.dataUdzielenia);
        } else {
            // With no source id set, question-mark values still fill both template keys, so no raw
            // ${...} placeholder reaches the printout.
            values.put("rodzajNumerNaleznosci", "?????? ");
            values.put("dataNaleznosci", "????-??-??");
        }

        StringSubstitutor sub = new StringSubstitutor(values);
        String body = sub.replace(getTemplate());
        // The hash covers the substituted text without the trailer added below, matching the
        // printContent stored with it.
        String hash = this.getHashCode(body);
        prewentka.number = prewentkaNumer;
        prewentka.sequenceNumber = prewentkaNumerSekwencji.toString();
        prewentka.printContent = String.copyValueOf(body.toCharArray());
        prewentka.hash = hash;
        prewentka.dataWystawienia = full.format(date_now);
        prewentka.tag = "PREWENTKA";
        body += "          #" + hash + "#";
        body += "\n\n\n\n";
        setContent(body);
    }

    protected String getTemplate() {
        String template = "";
        template += "--------------------------------" + "\n";
        template += "${header}" + "\n" ;
        template += "--------------------------------" + "\n";
        template += "WEZWANIE" + "\n" ;
        template += "Data wystawienia: ${now}" + "\n";
        template += "\n";
        template += "Szanowni Państwo, uprzejmie informujemy, że w dniu ${now} o godzinie ${nowHour} nie zastaliśmy Pani/Pana ${imieKlienta} ID Klienta ${kodKlienta}" + "\n" ;
        template += "\n";
        // There is no newline here, so the next line continues the same sentence with the debt
        // date.
        template += "Wzywamy Panią/Pana do kontaktu w sprawie spłaty należności wynikających z ${rodzajNumerNaleznosci}";
        template += " z dnia ${dataNaleznosci}" + "\n";
        template += "\n";
        template += "Prosimy o pilny kontakt pod nr telefonu ${telefonAgenta}" + "\n" ;
        template += "\n";
        template += "${imieNazwiskoAgenta}" + "\n" ;
        template += "\n";
        template += "--------------------------------" + "\n" ;
        template += "     ${footer}" + "\n" ;
        template += "--------------------------------" + "\n" ;

        return template;
    }
}
