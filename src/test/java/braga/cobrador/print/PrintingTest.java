/*
 * Checks printing as the user meets it: the test print from the main menu, the "Czy wydruk OK?"
 * question after a CityPost deposit receipt, and the error shown when no Bluetooth device is
 * paired. Each test signs in, drives the screen and reads what reached the printer through
 * paper().
 */
package braga.cobrador.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import braga.cobrador.AppTest;
import braga.cobrador.MainActivity;
import braga.cobrador.R;
import braga.cobrador.activity.CityPostActivity;
import braga.cobrador.dao.UstawienieDAO;

/** Jobs 5 and 38: the test print from the main menu, the printed receipt's question, no paired printer. */
public class PrintingTest extends AppTest {

    @Test
    public void theTestPrintKeepsThePolishLettersAndTurnsThePrinterGreen() throws Exception {
        MainActivity main = signIn();
        shadowOf(main).clickMenuItem(R.id.menu_item_print_test);
        idle();

        assertEquals("Wysłano wydruk testowy do drukarki", ShadowToast.getTextOfLatestToast());
        // Both the lower-case and the upper-case Polish letters must reach the paper intact.
        assertTrue(paper(), paper().contains("zażółć gęślą jaźń") && paper().contains("ZAŻÓŁĆ GĘŚLĄ JAŹŃ"));
        // The menu is read from the activity's private mainMenu field. Item 3 is the printer
        // entry, whose icon must come from the green drawable after a good print.
        Menu menu = ReflectionHelpers.getField(main, "mainMenu");
        assertEquals(R.drawable.ic_print_green_24dp, shadowOf(menu.getItem(3).getIcon()).getCreatedFromResId());
    }

    /** NIE prints the same receipt again and asks again; TAK closes the screen; the number is used once. */
    @Test
    public void noPrintsAgainAndAsksAgainYesClosesTheScreen() throws Exception {
        CityPostActivity c = open(signIn(), "CityPost");
        ((EditText) c.findViewById(R.id.cashin_citypost_edit_client_code)).setText("ABC123");
        tap(c, "Szukaj");
        ((EditText) c.findViewById(R.id.cashin_citypost_edit_kwota_operacji)).setText("50");
        tap(c, "Wpłać i drukuj");
        // Counts the occurrences of the receipt number: n occurrences split the text into n+1
        // pieces, so 3 pieces give 2, because one print shows the number twice.
        assertEquals(2, paper().split("Numer paragonu:  1/7").length - 1);

        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Czy wydruk OK?", dialog());
        // NIE reprints with the same number, bringing the count to 4, rather than taking a new
        // number.
        assertEquals(4, paper().split("Numer paragonu:  1/7").length - 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(c.isFinishing());
        // After one receipt the sequence stands at "2", which shows that the reprint used no
        // second number.
        assertEquals("2", UstawienieDAO.get("PARAGON_SEQUENCE_NUMBER").wartosc);
    }

    /**
     * Clicks the button on the newest dialog, then runs idle so that the work its listener posts
     * is done before the next assertion.
     */
    private void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void withNoPairedDeviceTheTestPrintShowsCB15002() throws Exception {
        MainActivity main = signIn();
        // With an empty bonded set, the print must fail with CB:15002 and leave the paper empty.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        shadowOf(main).clickMenuItem(R.id.menu_item_print_test);
        idle();

        assertEquals("CB:15002 Brak sparowanych urządzeń BlueTooth. Sparuj urządzenie i spróbuj ponownie", dialog());
        assertEquals("", paper());
    }
}
