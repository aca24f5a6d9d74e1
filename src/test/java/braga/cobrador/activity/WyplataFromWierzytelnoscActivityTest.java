package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

import braga.cobrador.AppTest;
import braga.cobrador.R;

/** Job 15: paying out a new loan against a receivable, up to its checks (the send has no server form yet). */
public class WyplataFromWierzytelnoscActivityTest extends AppTest {

    @Test
    public void refusesTheReceivablesOwnCompanyAndAPayoutAboveTheAdvance() throws Exception {
        WyplataFromWierzytelnoscActivity screen = open(signIn(), "Wypłata z wierzytelności");
        ((EditText) screen.findViewById(R.id.cashout_edit_client_code)).setText("ABC123");
        tap(screen, "Szukaj");
        ((Spinner) screen.findViewById(R.id.cashout_spinner_select_pozyczka)).setSelection(1);
        idle();
        Spinner firma = screen.findViewById(R.id.cashout_spinner_select_company);
        firma.setSelection(2);
        EditText numer = screen.findViewById(R.id.cashout_edit_numer_umowy);
        numer.setText("P/7001");
        EditText kwota = screen.findViewById(R.id.cashout_edit_kwota_operacji);
        assertEquals("1000", kwota.getText().toString());
        tap(screen, "Wypłać i drukuj");
        assertEquals("Wskazana firma udzieliła pożyczki do wskazanej wierzytelności, i nie może udzielić następnej pożyczki",
                numer.getError().toString());

        firma.setSelection(1);
        kwota.setText("10000.01");
        tap(screen, "Wypłać i drukuj");
        assertEquals("Brak środków do wypłaty z firmy Pożyczkodawca A. Wykonaj synchronizację aby sprawdzić, czy nie zmieniły się salda zaliczek.", dialog());
        assertEquals("", paper());
    }
}
