/*
 * Shows one item's details in a vertical layout, filled from either a PrzedmiotLeasingu or a
 * PrzedmiotZastawu model. The two are read field by field in the same way. Each constructor
 * inflates the same layout into this view and then calls the matching init overload, which copies
 * the model's fields into the text fields and checkboxes. Only the remarks field is bound back:
 * edits there are written into the model's uwagi on every change. The other text fields and the
 * checkboxes are only filled from the model; nothing copies their edits back. The condition field
 * gets the fixed text "Nowy" or "Używany", chosen from isNowy.
 */
package braga.cobrador.activity.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import braga.cobrador.R;
import braga.cobrador.model.PrzedmiotLeasingu;
import braga.cobrador.model.PrzedmiotZastawu;

public class PrzedmiotLeasinguView extends LinearLayout {


    public PrzedmiotLeasinguView(Context context, final PrzedmiotLeasingu przedmiotLeasingu) {
        super(context);
        setOrientation(VERTICAL);

        // Inflating with attachToRoot set to true adds the layout's children to this view itself,
        // so the findViewById calls in init can only find the widgets after this line has run.
        LayoutInflater.from(context).inflate(R.layout.view_przedmiot_leasingu, this, true);
        init(przedmiotLeasingu);
    }

    public PrzedmiotLeasinguView(Context context, final PrzedmiotZastawu przedmiotZastawu) {
        super(context);
        setOrientation(VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.view_przedmiot_leasingu, this, true);
        init(przedmiotZastawu);
    }

    private void init(final PrzedmiotLeasingu przedmiotLeasingu) {
        EditText opis = findViewById(R.id.cashout_edit_przedmiot_leasingu_opis);
        opis.setText(przedmiotLeasingu.desc);

        EditText rokProdukcji = findViewById(R.id.cashout_edit_przedmiot_leasingu_rok_produkcji);
        rokProdukcji.setText(przedmiotLeasingu.rokProdukcji);

        EditText numerSeryjny = findViewById(R.id.cashout_edit_przedmiot_leasingu_numer_seryjny);
        numerSeryjny.setText(przedmiotLeasingu.numerSeryjny);

        EditText kolor = findViewById(R.id.cashout_edit_przedmiot_leasingu_kolor);
        kolor.setText(przedmiotLeasingu.kolor);

        EditText uwagi = findViewById(R.id.cashout_edit_przedmiot_leasingu_uwagi);
        uwagi.setText(przedmiotLeasingu.uwagi);
        // The watcher is added after setText, so filling the field with the model's remarks does
        // not fire it. It keeps a reference to the model passed in and updates that same object
        // for as long as the field exists.
        uwagi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole current text replaces uwagi on each change, so after every keystroke
                // the model holds exactly what the field shows. An emptied field stores an empty
                // string.
                przedmiotLeasingu.uwagi = s.toString();
            }
        });

        // isNowy true shows "Nowy"; false shows "Używany". The same widget id is looked up in both
        // branches.
        if (przedmiotLeasingu.isNowy) {
            EditText stan = findViewById(R.id.cashout_edit_przedmiot_leasingu_stan);
            stan.setText("Nowy");
        } else {
            EditText stan = findViewById(R.id.cashout_edit_przedmiot_leasingu_stan);
            stan.setText("Używany");
        }
        // These four checkboxes only reflect the model when the view is built; no listener writes
        // a toggle back to the model.
        CheckBox isKompletny = findViewById(R.id.cashout_edit_przedmiot_leasingu_is_kompletny);
        isKompletny.setChecked(przedmiotLeasingu.isKompletny);
        CheckBox isSprawny = findViewById(R.id.cashout_edit_przedmiot_leasingu_is_sprawny);
        isSprawny.setChecked(przedmiotLeasingu.isSprawny);
        CheckBox isInstrukcja = findViewById(R.id.cashout_edit_przedmiot_leasingu_is_instrukcja);
        isInstrukcja.setChecked(przedmiotLeasingu.isPosiadaInstrukcje);
        CheckBox isKartaGwarancyjna = findViewById(R.id.cashout_edit_przedmiot_leasingu_is_karta_gwarancyjna);
        isKartaGwarancyjna.setChecked(przedmiotLeasingu.isKarteGwarancyjna);
    }

    /**
     * Mirrors the other init line for line but reads a PrzedmiotZastawu. Both overloads share the
     * same widget ids, so a change to the layout or to one overload needs the same change in the
     * other.
     */
    private void init(final PrzedmiotZastawu przedmiotZastawu) {
        EditText opis = findViewById(R.id.cashout_edit_przedmiot_leasingu_opis);
        opis.setText(przedmiotZastawu.desc);

        EditText rokProdukcji = findViewById(R.id.cashout_edit_przedmiot_leasingu_rok_produkcji);
        rokProdukcji.setText(przedmiotZastawu.rokProdukcji);

        EditText numerSeryjny = findViewById(R.id.cashout_edit_przedmiot_leasingu_numer_seryjny);
        numerSeryjny.setText(przedmiotZastawu.numerSeryjny);

        EditText kolor = findViewById(R.id.cashout_edit_przedmiot_leasingu_kolor);
        kolor.setText(przedmiotZastawu.kolor);

        EditText uwagi = findViewById(R.id.cashout_edit_przedmiot_leasingu_uwagi);
        uwagi.setText(przedmiotZastawu.uwagi);
        uwagi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Writes into the pledge model that was passed to the constructor, in the same way
                // as the leasing version.
                przedmiotZastawu.uwagi = s.toString();
            }
        });

        if (przedmiotZastawu.isNowy) {
            EditText stan = findViewById(R.id.cashout_edit_przedmiot_leasingu_stan);
            stan.setText("Nowy");
        } else {
            EditText stan = findViewById(R.id.cashout_edit_przedmiot_leasingu_stan);
            stan.setText("Używany");
        }
        CheckBox isKompletny = findViewById(R.id.cashout_edit_przedmiot_leasingu_is_kompletny);
        isKompletny.setChecked(przedmiotZastawu.isKompletny);
        CheckBox isSprawny = findViewById(R.id.cashout_edit_przedmiot_leasingu_is_sprawny);
        isSprawny.setChecked(przedmiotZastawu.isSprawny);
        CheckBox isInstrukcja = findViewById(R.id.cashout_edit_przedmiot_leasingu_is_instrukcja);
        isInstrukcja.setChecked(przedmiotZastawu.isPosiadaInstrukcje);
        CheckBox isKartaGwarancyjna = findViewById(R.id.cashout_edit_przedmiot_leasingu_is_karta_gwarancyjna);
        isKartaGwarancyjna.setChecked(przedmiotZastawu.isKarteGwarancyjna);
    }

}
