/*
 * Opens the task list from the main screen and checks that it shows the two tasks from the sync
 * and the text of the first row. It also checks that the server got a GetTaskChanged request.
 */
package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import braga.cobrador.AppTest;
import braga.cobrador.R;

/** Job 26: the agent's tasks, as the sync brought them. */
public class ZadaniaActivityTest extends AppTest {

    @Test
    public void listsTheAgentsTasksFromTheSync() throws Exception {
        // The click handler is called directly with a null view, and nextScreen then yields the
        // started ZadaniaActivity.
        signIn().onClickStartZadania(null);
        ZadaniaActivity zadania = nextScreen();

        ListView lista = zadania.findViewById(R.id.lista_zadan);
        assertEquals(2, lista.getAdapter().getCount());
        TextView wiersz = lista.getAdapter().getView(0, null, lista).findViewById(R.id.textView);
        assertEquals("Kod Klienta: ABC123\nTyp Zadania: WIZYTA\nWiadomość: Odebrać ratę", wiersz.getText().toString());
        assertFalse(server.received("GetTaskChanged").isEmpty());
    }
}
