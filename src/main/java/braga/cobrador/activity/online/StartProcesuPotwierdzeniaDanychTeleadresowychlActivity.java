/*
 * Starts the contact-data confirmation process for a client in two steps. First, the agent enters
 * a client code. onClickSearchKlient fetches that client from the server through
 * CobradorApi2Client, and if the client is not active and ConditionsChecker.checkBase passes,
 * prepareForm fills and shows the second-step panel. onClickStartProces then copies the edited
 * e-mail and phone into the fetched Klient and sends it as a
 * StartProcesuPotwierdzaniDanychTeleadresowychOperacja; success closes the screen. The klient
 * field is the state the two steps share, so a search must succeed before the start button is
 * used.
 */
package braga.cobrador.activity.online;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;
import braga.cobrador.comm.CobradorApi2Client;
import braga.cobrador.comm.ResponseHandler;
import braga.cobrador.comm.ResponseInfo;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Klient;
import braga.cobrador.model.ops.StartProcesuPotwierdzaniDanychTeleadresowychOperacja;
import braga.cobrador.utils.ConditionsChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class StartProcesuPotwierdzeniaDanychTeleadresowychlActivity extends AppCompatActivity {

    /**
     * Client built from the last search response; onClickStartProces edits and sends this same
     * object.
     */
    Klient klient;
    EditText editKodKlienta;
    LinearLayout layoutDrugiKrok;
    /**
     * Time of the last accepted start click, in SystemClock.elapsedRealtime milliseconds, used to
     * drop repeated clicks.
     */
    private long mLastClickTime = 0L;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_procesu_potwierdzania_danych_teleadresowych);
    }

    /**
     * Binds the views and hides the second step, so the form starts again at code entry. It runs
     * from onResume rather than onCreate, so every return to the screen resets it.
     */
    protected void initWidgets() {
        editKodKlienta = findViewById(R.id.start_change_teleadresowe_edit_client_code);
        // Upper-cases the code as it is typed; onClickSearchKlient upper-cases it again before the
        // lookup.
        editKodKlienta.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        layoutDrugiKrok = findViewById(R.id.start_change_teleadresowe_layout_second_step);
        layoutDrugiKrok.setVisibility(View.GONE);
        editKodKlienta.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initWidgets();
        editKodKlienta.requestFocus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    public void onClickSearchKlient(View view) {
        try {
            // Hides the previous client's data before each new search, so it is not shown while
            // the new request runs.
            layoutDrugiKrok.setVisibility(View.GONE);
            String kod = editKodKlienta.getText().toString().toUpperCase();

            // An empty code never reaches the server; it only marks the field with an error.
            if (kod.length() != 0) {
                CobradorApi2Client api2Client = new CobradorApi2Client();
                api2Client.getKlient(kod, new ResponseHandler() {
                    @Override
                    public void handleResponse(ResponseInfo response) {
                        try {
                            klient = new Klient();
                            // The response body must be a JSON object with a "klient" member. A
                            // malformed body lands in the JSONException branch, which shows its
                            // message.
                            JSONObject object = new JSONObject(response.response);
                            klient.updateFromJSON(object.getJSONObject("klient"));
                            // An active client cannot start the process: a message is shown, focus
                            // returns to the code field and the second step stays hidden.
                            if (klient.isActive()) {
                                showMeessage(getResources().getString(R.string.nie_mozna_wystartowac_procesu_potwierdzania_danych_teleadresowych));
                                editKodKlienta.requestFocus();
                            } else {
                                prepareForm(klient);
                            }
                        } catch (JSONException e) {
                            showMeessage(e.getMessage());
                        }
                    }

                    @Override
                    public void handleException(ResponseInfo response) {
                        showMeessage(response.getError().description);
                    }
                });
            } else {
                editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                editKodKlienta.requestFocus();
            }
        } catch (BrakDanychException e) {
            editKodKlienta.setError(getResources().getString(R.string.no_client_found));
            editKodKlienta.requestFocus();
        } catch (Exception e) {
            Toast.makeText(this.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void prepareForm(Klient klient) {
        // The form is filled and shown only when ConditionsChecker.checkBase allows it; otherwise
        // the second step stays hidden.
        if (ConditionsChecker.checkBase(this, this)) {
            TextView editEmail = findViewById(R.id.start_change_teleadresowe_klient_edit_email);
            editEmail.setText(klient.email);
            TextView editTelefon = findViewById(R.id.start_change_teleadresowe_klient_edit_telefon);
            editTelefon.setText(klient.telefon);
            TextView editEmailHitelbox = findViewById(R.id.start_change_teleadresowe_klient_edit_email_hitelbox);
            // The Hitelbox e-mail is only displayed: onClickStartProces copies back just the email
            // and telefon fields.
            editEmailHitelbox.setText(klient.getEmailHitelbox());
            layoutDrugiKrok.setVisibility(View.VISIBLE);
        }
    }

    public void onClickStartProces(View v) {
        // Clicks within 3000 ms of the last accepted one are dropped. A click at 10000 ms followed
        // by one at 12500 ms is ignored; one at 13000 ms goes through.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000L) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        StartProcesuPotwierdzaniDanychTeleadresowychOperacja operacja = new StartProcesuPotwierdzaniDanychTeleadresowychOperacja();
        // The operation reuses the searched Klient object, so the edited e-mail and phone
        // overwrite that object's own fields.
        operacja.klient = klient;
        operacja.klient.email = ((TextView) findViewById(R.id.start_change_teleadresowe_klient_edit_email)).getText().toString();
        operacja.klient.telefon = ((TextView) findViewById(R.id.start_change_teleadresowe_klient_edit_telefon)).getText().toString();
        registerOperation(operacja, new ResponseHandler() {
            @Override
            public void handleResponse(ResponseInfo responseInfo) {
                Toast.makeText(
                        getBaseContext(),
                        getBaseContext().getResources().getString(R.string.proces_started_successful),
                        Toast.LENGTH_SHORT).show();
                // Success closes the screen. A failure only shows a dismissable dialog, which
                // leaves the form open for another try once the 3 s guard has passed.
                finish();
            }

            @Override
            public void handleException(ResponseInfo responseInfo) {
                showMeessage(getBaseContext().getResources().getString(R.string.blad_uruchamiania_procesu));
            }
        });
    }

    private void registerOperation(StartProcesuPotwierdzaniDanychTeleadresowychOperacja operacja, ResponseHandler responseHandler) {
        // Marks the operation as sent before the request is issued.
        operacja.isSended = true;
        CobradorApi2Client api2Client = new CobradorApi2Client();
        api2Client.startProcesPotwierdzaniaDanychTeleadresowych(operacja, responseHandler);
    }

    /**
     * Same dialog as showMeessage, except that pressing OK also finishes the activity.
     */
    private void showAlert(String tresc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(tresc);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        builder.show();
    }

    private void showMeessage(String tresc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(tresc);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

}
