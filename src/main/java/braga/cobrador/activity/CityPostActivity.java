/*
 * Records a payment for a service on behalf of a client looked up by code. onClickSearchKlient
 * finds the client and may open the contact-verification screen, and prepareForm stores the client
 * and reveals the amount field. onClickSendWplata builds a WplataNaUsluge carrying the client
 * code, the amount as text and AML info, and validates it with isOperacjaOK. It may detour through
 * the AML screen, then renders the confirmation, sends it through registerOperation and prints it.
 * The fields amlTresc and isSended carry state between these calls and onActivityResult.
 */
package braga.cobrador.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.AmlInfoType;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.WplataNaUsluge;
import braga.cobrador.print.PotwierdzenieWplatyNaUsluge;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.Utils;

public class CityPostActivity extends AppCompatActivity {

    EditText editKodKlienta, editKwota;
    /**
     * Set only by prepareForm. onClickSendWplata reads its code, so a send before a successful
     * search throws, and that exception is caught there.
     */
    Klient klient;
    LinearLayout layoutDrugiKrok;

    private long mLastClickTime = 0;
    /**
     * AML content returned by AmlWplataActivity. It serves one send attempt only.
     */
    private String amlTresc = null;
    /**
     * Becomes true in registerOperation and is never reset, so isOperacjaOK refuses every later
     * send from this activity.
     */
    private boolean isSended = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_post);
        initWidgets();
    }

    protected void initWidgets() {
        editKodKlienta = findViewById(R.id.cashin_citypost_edit_client_code);
        editKodKlienta.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        layoutDrugiKrok = findViewById(R.id.cashin_citypost_layout_second_step);
        layoutDrugiKrok.setVisibility(View.GONE);
        editKwota = findViewById(R.id.cashin_citypost_edit_kwota_operacji);
    }

    @Override
    protected void onResume() {
        super.onResume();
        editKodKlienta.requestFocus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the contact-verification screen; cancelling it closes this activity.
        if (requestCode == 1) {
            //Potwierdzanie danych kontaktowych klienta.
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getBaseContext(), "Nie można kontynuować", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == 2) {
            //AML
            if (resultCode == RESULT_OK) {
                // Request code 2 is the AML screen. The content is only stored and is used on the
                // operator's next tap of send; editing the amount here does not discard it.
                amlTresc = data.getExtras().getString("tresc");
            }

        }

    }

    public void onClickSearchKlient(View view) {

        if (!ConditionsChecker.checkBase(this,this)){
            return;
        }

        try {
            String kodklienta = editKodKlienta.getText().toString().toUpperCase();
            if (kodklienta.length() == 0){
                editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                editKodKlienta.requestFocus();
                return;
            }
            // This local variable shadows the field; prepareForm copies it into the field that the
            // send handler reads.
            Klient klient = KlientDAO.get(kodklienta);
            // sprawdz czy jest wymagane potwierdzenie danych kontaktowych klienta
            if (UstawienieDAO.get("POTWIERDZANIE_DANYCH_KONTAKTOWYCH_KLIENTA").wartosc.equals("true")) {
                if (klient.czyWymaganaWeryfikacjaDanychKontaktowych()) {
                    // wymagane potwierdzenie danych kontaktowych klienta
                    Intent newActivity = new Intent(this, KlientInformacjeKontaktowe.class);
                    Bundle b = new Bundle();
                    b.putString("kod_klienta", klient.kod);
                    newActivity.putExtras(b);
                    // Launching returns at once, so prepareForm still runs; a cancel on the
                    // verification screen closes this activity through onActivityResult.
                    startActivityForResult(newActivity, 1);
                }
            }
            prepareForm(klient);
        } catch (BrakDanychException bd) {
            editKodKlienta.setError(getResources().getString(R.string.no_client_found));
            editKodKlienta.requestFocus();
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void prepareForm(Klient klient) {
        layoutDrugiKrok.setVisibility(View.VISIBLE);
        this.klient = klient;
        editKwota.requestFocus();

    }

    public void onClickSendWplata(View view) {

        // odbijanie duplikatow
        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        try {

            WplataNaUsluge wplata = new WplataNaUsluge();
            wplata.isSended = isSended;
            wplata.aml = new AmlInfoType();
            wplata.aml.rodzaj = "WPLATA";
            wplata.aml.dataOperacji = Utils.now();
            wplata.aml.tresc = amlTresc;
            // The stored AML content belongs to this attempt only, whatever its outcome.
            amlTresc = null;

            wplata.kodKlienta = klient.kod;
            String kwota = editKwota.getText().toString();
            // The amount stays a string with a dot as decimal separator, so '250,75' becomes
            // '250.75'; isOperacjaOK is what proves that it parses.
            wplata.kwotaWplaty = kwota.replace(",",".");

            if (isOperacjaOK(wplata)) {
                //AML
                if (UstawienieDAO.get("AML").wartosc.equals("true")) {
                    // Parsing cannot fail here, because isOperacjaOK already parsed the same text.
                    // The threshold is inclusive: 4000 requires AML content, and without it the
                    // AML screen opens and nothing is registered.
                    if (Double.parseDouble(wplata.kwotaWplaty) >= 4000) {
                        if (wplata.aml.tresc == null) {
                            Intent newActivity = new Intent(this, AmlWplataActivity.class);
                            startActivityForResult(newActivity, 2);
                            return;
                        }
                    }
                }
                try {
                    // The confirmation is rendered before registration so that its text is sent as
                    // wplata.paragon; it prints only if wplataNaUsluge returns without throwing.
                    PotwierdzenieWplatyNaUsluge potwierdzenie = new PotwierdzenieWplatyNaUsluge(wplata);
                    potwierdzenie.decorate();
                    wplata.paragon = potwierdzenie.getParagon();
                    registerOperation(wplata);
                    potwierdzenie.print(this);
                } catch (Throwable e) {
                    Telemetry.telemetryException("CityPostActivity",e);
                    showAlert(e.getMessage());
                }
            }
        } catch (Throwable e) {
            showAlert(e.getMessage());
        }
    }

    private void registerOperation(WplataNaUsluge wplata) {
        // Marked as sent before the call, so isOperacjaOK rejects a later send even if the call
        // throws.
        isSended = wplata.isSended = true;
        CobradorApiClient cobradorApiClient = new CobradorApiClient();
        cobradorApiClient.wplataNaUsluge( wplata);
    }

    /**
     * Checks login, that nothing was sent yet, and that the amount text parses to a value above
     * zero; there is no upper limit here. Empty text or '12a' raises NumberFormatException, which
     * becomes a field error.
     */
    protected Boolean isOperacjaOK(WplataNaUsluge wplata) {
        if (!Uzytkownik.isLogIn()) {
            showAlert(getResources().getString(R.string.not_logged_in));
            return false;
        }
        if (wplata.isSended) {
            showAlert("Wpłata została już zarejestrowana w systemie centralnym.");
            return false;
        }
        try {
            if (Double.parseDouble(wplata.kwotaWplaty) <= 0) {
                editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                editKwota.requestFocus();
                return false;
            }
        } catch (NumberFormatException nfe) {
            editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
            editKwota.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * OK also finishes the activity, so any failure reported here ends the flow.
     */
    private void showAlert(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        alertDialog.setTitle("Alert");
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.ic_error_red_24dp);
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
        alertDialog.show();
    }

    /**
     * Same dialog as showAlert, but OK only dismisses it and the activity stays open.
     */
    private void showMeessage(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        alertDialog.setTitle("Alert");
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.ic_error_red_24dp);
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }


}
