/*
 * Collects a required free-text description and returns it to the calling activity. The text goes
 * under the "tresc" extra with RESULT_OK. Input that is empty or only whitespace is refused with a
 * field error, and the screen stays open.
 */
package braga.cobrador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;

public class AmlWplataActivity extends AppCompatActivity {

    public static final String INTENT_KEY_TRESC = "tresc";

    EditText tresc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aml_wplata);

        tresc = findViewById(R.id.aml_wplata_tresc);

    }

    public void onClickPotwierdzWplate(View v){
        if(this.isFormOk()){
            // Reuses the launching intent as the result, so the extras the caller sent come back
            // along with the text.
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
