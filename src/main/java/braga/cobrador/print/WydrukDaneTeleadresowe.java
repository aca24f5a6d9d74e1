/*
 * Builds a printed protocol in which a client confirms their email addresses and mobile phone
 * number, with space for the client's signature and a line naming the user who accepts it.
 * decorate fills a map with client fields, today's date, the current user and the header and
 * footer settings, substitutes it into getTemplate and appends a hash of the result. Only the
 * print text is set; no Paragon record is made here.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.DaneTeleAdresowe;
import braga.cobrador.model.Uzytkownik;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class WydrukDaneTeleadresowe extends BTWydruk {

    protected DaneTeleAdresowe daneTeleAdresowe;

    public WydrukDaneTeleadresowe(DaneTeleAdresowe daneTeleAdresowe) {
        this.daneTeleAdresowe = daneTeleAdresowe;
    }

    @Override
    public void decorate() {
        // Takes its number through setNumerPrewentki rather than the receipt numbering, and the
        // template prints no number.
        setNumerPrewentki();
        long now = System.currentTimeMillis();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date nowDate = new Date(now);

        Map<String, Object> data = new HashMap<>();
        data.put("line", "--------------------------------");
        data.put("header", UstawienieDAO.get("PARAGON_HEADER").wartosc);
        data.put("footer", UstawienieDAO.get("PARAGON_FOOTER").wartosc);

        // Date only, with no time. The template uses ${now} twice, and both get this value.
        data.put("now", sdfDate.format(nowDate));

        data.put("daneKlienta", daneTeleAdresowe.klient.imie + " " + daneTeleAdresowe.klient.nazwisko);
        // Client fields such as email may be null. StringSubstitutor leaves a placeholder with a
        // null value in the text as the literal ${...}.
        data.put("pesel", daneTeleAdresowe.klient.pesel);
        data.put("email", daneTeleAdresowe.klient.email);
        data.put("emailHitelbox", daneTeleAdresowe.klient.getEmailHitelbox());
        data.put("telefon", daneTeleAdresowe.klient.telefon);
        data.put("uzytkownik", Uzytkownik.getCurrentUser().pelnaNazwa);


        StringSubstitutor sub = new StringSubstitutor(data);
        String content = sub.replace(getTemplate());
        // The hash is computed from the filled text and then added after its last newline as one
        // more line.
        content = content + "          #" + getHashCode(content) + "#";


        setContent(content + "\n\n\n\n");


    }

    protected String getTemplate() {
        StringBuilder content = new StringBuilder();

        content.append("${line}\n");
        content.append("${header}\n");
        content.append("${line}\n");
        content.append("Miejsce: Bydgoszcz" + "\n");
        content.append("Data: ${now}\n");
        content.append("${line}\n");
        content.append("PROTOKÓŁ POTWIERZDZENIA DANYCH\n");
        content.append("TELEADRESOWYCH" + "\n");
        content.append("${line}\n");
        content.append("Ja ${daneKlienta}\n");
        content.append("PESEL ${pesel}\n");
        content.append("potwierdzam dane jak poniżej.\n");
        content.append("\n");
        content.append("email:\n");
        content.append("${email}\n");
        content.append("email (hitelbox):\n");
        content.append("${emailHitelbox}\n");
        content.append("telefon komórkowy:\n");
        content.append("${telefon}\n");
        content.append("\n\n");
        content.append("${line}" + "\n");
        content.append("Data: ${now}" + "\n");
        content.append("podpis klienta (miejsce na podpis)\n");
        // These three empty lines are the space for the client's signature.
        content.append("\n\n\n");
        content.append("Potwierdzam przyjęcie oświadczenia: ${uzytkownik}\n");
        content.append("\n\n\n");
        content.append("${line}" + "\n");
        content.append("${footer}" + "\n");
        content.append("${line}" + "\n");

        return content.toString();

    }

}
