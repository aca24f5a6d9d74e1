/*
 * Prints a fixed test page with the current date and time and a phrase holding all nine Polish
 * diacritic letters, in lower and upper case. Missing or garbled letters show whether the printer
 * renders the character set correctly.
 */
package braga.cobrador.print;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WydrukTestowy extends BTWydruk {

    public WydrukTestowy() {

    }

    @Override
    public void decorate() {
        // The copy count is set here rather than in the empty constructor, so it applies each time
        // decorate runs.
        iloscKopi = 1;
        long now = System.currentTimeMillis();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date date_now = new Date(now);
        String body = "--------------------------------" + "\n";
        body += "        Test drukarki BT        " + "\n";
        body += "--------------------------------" + "\n";
        body += "     Data: " + date.format(date_now) + "\n";
        body += "--------------------------------" + "\n";
        body += "      test polskich liter       " + "\n";
        body += "--------------------------------" + "\n";
        body += "       zażółć gęślą jaźń        " + "\n";
        body += "       ZAŻÓŁĆ GĘŚLĄ JAŹŃ        " + "\n";
        body += "--------------------------------" + "\n";
        body += "\n\n\n";
        setContent(body);
    }
}
