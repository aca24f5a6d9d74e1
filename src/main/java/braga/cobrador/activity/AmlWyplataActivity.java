/*
 * Collects a required description and returns it to the calling activity under the "tresc" extra
 * with RESULT_OK. If the refusal switch is on, the field is filled with a fixed refusal text
 * before validation. Empty or whitespace-only text is refused with a field error.
 */
package braga.cobrador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;

public class AmlWyplataActivity extends AppCompatActivity {
    public static final String INTENT_KEY_TRESC = "tresc";

    EditText tresc;
    Switch swichOdmawiam;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aml_wyplata);
        tresc = findViewById(R.id.aml_wyplata_tresc);
        swichOdmawiam = findViewById(R.id.aml_switch_odmawiam);

    }

    public void onClickPotwierdzWyplate(View v){
        // Overwrites anything typed while the switch is on. The returned text is then always the
        // fixed refusal string.
        if(swichOdmawiam.isChecked()){
            tresc.setText(getBaseContext().getString(R.string.odmawiam_podania_celu_pozyczki));
        }

        if(this.isFormOk()){
            // The launching intent is reused as the result, so its original extras go back to the
            // caller with the text.
            Intent intent = getIntent();
            intent.putExtra(INTENT_KEY_TRESC, tresc.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private Boolean isFormOk() {
        if (tresc.getText().toString().trim().equals("")){
            tresc.setError(getBaseContext().getString(R.string.wypelnienie_jest_wymagane));
            return false;
        }
        return true;
    }
}
