/*
 * Common base for printed documents: each subclass fills the content, and optionally a Paragon
 * record, in decorate. The base hands the object to one static Printer shared by all prints. It
 * also supplies an Adler32 content hash and three numbering helpers. Each helper reads a counter
 * from the UstawienieDAO settings, builds a number from it and the current user's id, and stores
 * the counter plus one.
 */
package braga.cobrador.print;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Uzytkownik;

import java.util.zip.Adler32;

public abstract class BTWydruk {
    protected Paragon paragon;
    int iloscKopi = 2;
    int fontSize = 0;

    String fakturaNumer;
    Long fakturaNumerSekwencji;

    String paragonNumer;
    Long paragonNumerSekwencji;

    String prewentkaNumer;
    Long prewentkaNumerSekwencji;
    private String content = "";
    /**
     * Static, so documents of every subclass are queued on the same Printer instance.
     */
    private final static Printer printer = new Printer();

    public Paragon getParagon() {
        return paragon;
    }

    public void setParagon(Paragon paragon) {
        this.paragon = paragon;
    }

    abstract public void decorate();

    /**
     * Queues the document at once, then shows a dialog that cannot be dismissed; TAK closes the
     * calling activity, so a document may be sent several times before confirmation.
     */
    public void print(Activity activity) {
        printNoConfirm();
        Toast.makeText(activity, "Wysłano wydruk do drukarki", Toast.LENGTH_SHORT).show();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Pytanie?");
        builder.setMessage("Czy wydruk OK?");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);

        builder.setPositiveButton("TAK", (dialog, which) -> {
            activity.finish();
        });

        // Printing again re-asks the question until the user confirms.
        builder.setNegativeButton("NIE", (dialog, which) -> print(activity));


        builder.show();


    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }


    // Adler32 checksum of the printed content, used as the document hash.
    String getHashCode(String s) {
        Adler32 adler32 = new Adler32();
        // getBytes uses the platform default charset, so the Polish letters in templates hash
        // according to that encoding. getValue is an unsigned 32-bit value, so the string ranges
        // from 0 to 4294967295.
        byte[] contentBytes = s.getBytes();
        adler32.update(contentBytes, 0, contentBytes.length);
        return Long.toString(adler32.getValue());
    }

    /**
     * The stored counter becomes this receipt's sequence, e.g. counter "17" and user id 5 give
     * "17/5" and the counter is saved as "18". A non-numeric setting throws NumberFormatException
     * before anything is written.
     */
    void setNumerParagonu() {
        this.paragonNumerSekwencji = Long.parseLong(UstawienieDAO.get("PARAGON_SEQUENCE_NUMBER").wartosc);
        this.paragonNumer = this.paragonNumerSekwencji + "/" + Uzytkownik.getCurrentUser().idUzytkownik;
        UstawienieDAO.setValue("PARAGON_SEQUENCE_NUMBER", Long.toString(this.paragonNumerSekwencji + 1));
    }

    void setNumerFaktury() {
        this.fakturaNumerSekwencji = Long.parseLong(UstawienieDAO.get("FAKTURA_SEQUENCE_NUMBER").wartosc);
        // Invoice numbers carry a third part taken from the FAKTURA_ROK_NUMERU setting, e.g.
        // "17/5/" followed by that value.
        this.fakturaNumer = this.fakturaNumerSekwencji + "/" + Uzytkownik.getCurrentUser().idUzytkownik + "/" + UstawienieDAO.get("FAKTURA_ROK_NUMERU").wartosc;
        UstawienieDAO.setValue("FAKTURA_SEQUENCE_NUMBER", Long.toString(this.fakturaNumerSekwencji + 1));
    }


    public void printNoConfirm() {
        printer.addWydruk(this);
    }

    protected void setNumerPrewentki() {
        this.prewentkaNumerSekwencji = Long.parseLong(UstawienieDAO.get("PREWENTKA_SEQUENCE_NUMBER").wartosc);
        this.prewentkaNumer = this.prewentkaNumerSekwencji + "/" + Uzytkownik.getCurrentUser().idUzytkownik;
        UstawienieDAO.setValue("PREWENTKA_SEQUENCE_NUMBER", Long.toString(this.prewentkaNumerSekwencji + 1));
    }


    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Appends to the current content instead of replacing it as setContent does.
     */
    public void appendPrintContent(StringBuilder printContent) {
        this.content += printContent.toString();
    }
}
