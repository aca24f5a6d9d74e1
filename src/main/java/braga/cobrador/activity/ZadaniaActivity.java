/*
 * Lists the stored tasks once in onCreate. It reads every task from ZadaniaDAO.getAll and turns
 * each one into a text entry with its client code, type and message.
 */
package braga.cobrador.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;
import braga.cobrador.dao.ZadaniaDAO;
import braga.cobrador.model.Zadania;

import java.util.ArrayList;

public class ZadaniaActivity extends AppCompatActivity {

    private ArrayAdapter<String> adapter;
    private ListView list;
    String[] listItem;
    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zadania);
        ListView listView = findViewById(R.id.lista_zadan);
        textView = findViewById(R.id.textView);
        ArrayList opisyZadan = new ArrayList();

        for (Zadania zadania : ZadaniaDAO.getAll()){

                opisyZadan.add("Kod Klienta: " +zadania.kodKlienta + "\nTyp Zadania: " +  zadania.typ+ "\nWiadomość: " + zadania.wiadomosc );

        }

        // Each string is placed into the R.id.textView view of the row layout. The list is built
        // only here, so it is not refreshed while the activity stays open.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this,R.layout.zadania_liest_element,R.id.textView,opisyZadan);
        listView.setAdapter(arrayAdapter);

    }
}
