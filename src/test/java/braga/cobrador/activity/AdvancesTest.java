/*
 * Robolectric tests of the advance screens (accept, return all, return part) and of settling
 * client operations. Most tests sign in, open a screen through a main-menu item, tap its button
 * and idle. They then check the toast, the request the test server recorded, or the error on the
 * amount field. Two tests also cover taps made before server data arrives and a server that has
 * been stopped.
 */
package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import braga.cobrador.AppTest;
import braga.cobrador.MainActivity;
import braga.cobrador.R;

public class AdvancesTest extends AppTest {

    /**
     * Signs in, passes a menu item for the given id straight to onOptionsItemSelected, and returns
     * the activity that this started, typed as the caller expects.
     */
    private <T extends android.app.Activity> T fromMenu(int item) throws Exception {
        MainActivity main = signIn();
        later();
        main.onOptionsItemSelected(new RoboMenuItem(item));
        return nextScreen();
    }

    @Test
    public void acceptsThePendingAdvances() throws Exception {
        AcceptAdvancePaymentActivity screen = fromMenu(R.id.menu_item_potwierdz_zaliczki);
        // The pending advances reported by the server are summed and shown with two decimals.
        assertEquals("Suma zaliczek: 500.00", ((TextView) screen.findViewById(R.id.amount_advance_text)).getText().toString());

        screen.findViewById(R.id.amount_advance_accept_button).performClick();
        idle();

        assertEquals("Zaliczki zaakceptowane", ShadowToast.getTextOfLatestToast());
        assertEquals("500.00", server.received("AcceptAdvancePayment").get(0).getString("amount"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void returnsAllUnpaidAdvances() throws Exception {
        ReturnAdvanceActivity screen = fromMenu(R.id.menu_item_zwroc_niewyplacone_zaliczki);

        screen.findViewById(R.id.return_advanve_button).performClick();
        idle();

        // Returning everything sends the whole unpaid amount of 20000 as amountTotal.
        assertEquals(20000.0, server.received("ReturnAdvance").get(0).getDouble("amountTotal"), 0.001);
        assertEquals("Zaliczki zaakceptowane", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returnsPartOfAnAdvanceWithinItsMaximum() throws Exception {
        PartReturnAdvanceActivity screen = fromMenu(R.id.menu_item_zwroc_niewyplacone_zaliczki_czesciowo);
        Spinner companies = screen.findViewById(R.id.part_return_advance_spinner);
        EditText amount = screen.findViewById(R.id.part_return_advance_text);

        // A tap before any company is chosen sends no ReturnPartAdvance request.
        screen.onClickReturnZaliczka(null);
        idle();
        assertTrue(server.received("ReturnPartAdvance").isEmpty());

        companies.setSelection(1);
        idle();
        // Choosing the company at position 1 fills the amount with its maximum of 10000.00. One
        // grosz more, 10000.01, is refused with the too-much error before anything is sent.
        assertEquals("10000.00", amount.getText().toString());
        amount.setText("10000.01");
        later();
        screen.onClickReturnZaliczka(null);
        assertEquals(screen.getString(R.string.cashin_amount_toomuch), amount.getError().toString());

        amount.setText("250");
        later();
        screen.onClickReturnZaliczka(null);
        idle();
        // The amount goes out exactly as typed, "250", inside the advance object.
        assertEquals("250", server.received("ReturnPartAdvance").get(0).getJSONObject("advance").getString("amount"));
        assertEquals("Zaliczka zwrócona", ShadowToast.getTextOfLatestToast());
    }

    /** A quick agent taps before the totals and the list have come from the server. */
    @Test
    public void tapsBeforeTheTotalsArriveSendNothing() throws Exception {
        signIn();
        later();
        // Each screen is built and tapped with no idle before the tap, so the server's totals and
        // lists have not been processed yet. No accept or return request leaves, and the partial
        // return only shows the dialog asking for a company.
        Robolectric.buildActivity(AcceptAdvancePaymentActivity.class).setup().get()
                .findViewById(R.id.amount_advance_accept_button).performClick();
        Robolectric.buildActivity(ReturnAdvanceActivity.class).setup().get()
                .findViewById(R.id.return_advanve_button).performClick();
        Robolectric.buildActivity(PartReturnAdvanceActivity.class).setup().get().onClickReturnZaliczka(null);
        idle();

        assertTrue(server.received("AcceptAdvancePayment").isEmpty());
        assertTrue(server.received("ReturnAdvance").isEmpty());
        assertEquals("Wybierz firmę zaliczki", dialog());
    }

    /** With the server out of reach, each of the four screens says so, on loading and on sending. */
    @Test
    public void anUnreachableServerIsShownOnEachScreen() throws Exception {
        SettlementOperationActivity settlement = fromMenu(R.id.menu_item_rozlicz_operacje_klientow);
        AcceptAdvancePaymentActivity accept = Robolectric.buildActivity(AcceptAdvancePaymentActivity.class).setup().get();
        ReturnAdvanceActivity giveBack = Robolectric.buildActivity(ReturnAdvanceActivity.class).setup().get();
        PartReturnAdvanceActivity part = Robolectric.buildActivity(PartReturnAdvanceActivity.class).setup().get();
        idle();
        ((Spinner) part.findViewById(R.id.part_return_advance_spinner)).setSelection(1);
        idle();
        // The server stops only after all four screens have loaded and a company is chosen, so the
        // loads succeed and only the sends fail.
        server.stop();

        settlement.findViewById(R.id.send_settlement_operation).performClick();
        accept.findViewById(R.id.amount_advance_accept_button).performClick();
        giveBack.findViewById(R.id.return_advanve_button).performClick();
        part.onClickReturnZaliczka(null);
        // Freshly built screens now fail while loading. Together with the four failed sends this
        // gives eight alerts, each with the same message.
        Robolectric.buildActivity(SettlementOperationActivity.class).setup();
        Robolectric.buildActivity(AcceptAdvancePaymentActivity.class).setup();
        Robolectric.buildActivity(ReturnAdvanceActivity.class).setup();
        Robolectric.buildActivity(PartReturnAdvanceActivity.class).setup();
        idle();

        List<String> alerts = new ArrayList<>();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            alerts.add(((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        }
        // The comparison covers the whole list of shown dialogs, so any extra or differing alert
        // fails the test.
        assertEquals(Collections.nCopies(8, "Błąd komunikacji z serwerem: -1"), alerts);
    }

    @Test
    public void sendsTheSettlementOfClientOperations() throws Exception {
        SettlementOperationActivity screen = fromMenu(R.id.menu_item_rozlicz_operacje_klientow);

        screen.findViewById(R.id.send_settlement_operation).performClick();
        idle();

        assertEquals(1, server.received("SendSettlementOperation").size());
        assertEquals(screen.getString(R.string.confirm_send_settlement_operation), ShadowToast.getTextOfLatestToast());
    }
}
