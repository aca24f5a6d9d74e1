/*
 * Prints the confirmation that a cash transfer was accepted. decorate gathers values from the
 * CashTransferRequest, the receipt settings and the current user into a map. StringSubstitutor
 * puts them into the ${...} placeholders of getTemplate, and the result is hashed and recorded as
 * a Paragon tagged CASH_TRANSFER. setNumerParagonu runs first because both the template and the
 * Paragon use paragonNumer.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.CashTransferRequest;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class PotwierdzenieCashTransfer extends BTWydruk {

    protected CashTransferRequest cashTransfer;

    public PotwierdzenieCashTransfer(CashTransferRequest cash) {
        this.cashTransfer = cash;
    }

    @Override
    public void decorate() {

        this.setNumerParagonu();
        // The keys here must match the placeholder names in getTemplate exactly. A placeholder
        // with no matching key is left in the output as the literal ${name}.
        Map<String, String> values = new HashMap<>();

        values.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
        values.put("now", Utils.now());
        values.put("numerParagonu", this.paragonNumer);
        values.put("numerPrzekazu", this.cashTransfer.numer);
        values.put("nazwaProduktu", this.cashTransfer.getProdukt().getNazwaNaParagon());
        values.put("imieKlienta", this.cashTransfer.getKlientFrom().imie);
        values.put("nazwiskoKlienta", this.cashTransfer.getKlientFrom().nazwisko);
        // Both amounts are formatted with two decimals in the default locale, so 50 prints as
        // "50.00" or "50,00".
        values.put("kwota", String.format(Locale.getDefault(), "%.2f", this.cashTransfer.kwota));
        values.put("oplata", String.format(Locale.getDefault(), "%.2f", this.cashTransfer.oplata));

        values.put("nazwaFirmy", this.cashTransfer.getFirma().nazwaParagon);
        values.put("nazwaFirmyTo", this.cashTransfer.getFirmaTo().nazwaParagon);
        values.put("przyjmujacy", Uzytkownik.getCurrentUser().pelnaNazwa);
        values.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);

        final StringSubstitutor interpolator = new StringSubstitutor(values);
        // content is the filled template without the hash line; the same text is hashed and stored
        // below.
        final String content = interpolator.replace(getTemplate());

        String hash = getHashCode(content);
        Paragon paragon = new Paragon();
        paragon.numer = this.paragonNumer;
        paragon.numerKolejny = this.paragonNumerSekwencji;
        paragon.printContent = String.copyValueOf(content.toCharArray());
        paragon.hash = hash;
        // The Paragon amount is the fee, not the transferred amount. It comes from oplata's
        // toString, so it is not formatted to two decimals the way the printed value is.
        paragon.kwota = this.cashTransfer.oplata.toString();
        paragon.kodKlienta = this.cashTransfer.kodKlientaFrom;
        // A cash transfer has no contract, so the contract number is stored as an empty string.
        paragon.numerUmowy = "";
        paragon.dataWystawienia = Utils.now();
        paragon.tag = "CASH_TRANSFER";

        // The hash marker is added after hashing, so it never affects its own value. The trailing
        // newlines end the printout with blank lines.
        String output = content + "          #" + hash + "#";
        output += "\n\n\n\n";

        setContent(output);
        setParagon(paragon);
    }
    
    /**
     * Each dashed separator is 32 characters. The firm name printed under the fee line comes from
     * getFirma, while the "do:" line uses getFirmaTo.
     */
    protected String getTemplate(){
        
        StringBuilder sb = new StringBuilder();

        sb.append("--------------------------------\n");
        sb.append("${header}\n");
        sb.append("--------------------------------\n");
        sb.append("Data: ${now}\n");
        sb.append("\n");
        sb.append("Numer paragonu:  ${numerParagonu}\n");
        sb.append("ID przekazu:  ${numerPrzekazu}\n");
        sb.append("\n");
        sb.append("Potwierdzam przyjęcie przekazu: ${nazwaProduktu} od: \n");
        sb.append("${imieKlienta} ${nazwiskoKlienta}\n");
        sb.append("\n");
        sb.append("do: ${nazwaFirmyTo}\n");
        sb.append("\n");
        sb.append("Na kwotę: ${kwota} PLN\n");
        sb.append("Opłata: ${oplata} PLN\n");
        sb.append("${nazwaFirmy}\n");
        sb.append("\n");
        sb.append("Przyjmujacy: ${przyjmujacy}\n");
        sb.append("\n");
        sb.append("--------------------------------\n");
        sb.append("     ${footer}\n");
        sb.append("--------------------------------\n");

        return sb.toString();
    }

}
