/*
 * Records a renewal annex to a client's leasing contract together with the payment that comes with
 * it. The operator first looks up a client by code in onClickSearchKlient, which may open the
 * contact-verification screen and then reveals the second step through prepareForm, where a
 * leasing is picked from a spinner and the amount is prefilled. onClickSendWplata builds the
 * operation and checks it with isOperacjaOK, and it may detour through the AML screen. It then
 * renders both printouts, sends the operation with registerOperation and prints. The fields
 * amlTresc and isSended carry state between these calls and the results delivered to
 * onActivityResult.
 */
package braga.cobrador.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;
import braga.cobrador.comm.CobradorApi2Client;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.AmlInfoType;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Leasing;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wplata;
import braga.cobrador.model.ops.AnekeUmowyLeasinguOperacja;
import braga.cobrador.print.AneksLeasinguOdnowienie;
import braga.cobrador.print.PotwierdzenieWplatyNaLeasingWydruk;
import braga.cobrador.store.ClientArtefacts;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.SpinnerItemData;
import braga.cobrador.utils.Utils;

public class AneksowanieLeasinguActivity extends AppCompatActivity {

    EditText editKodKlienta, editKwota;
    TextView zaplacono;
    Spinner spinnerSelectLeasing;
    /**
     * Set by onClickSearchKlient, which then passes it to prepareForm as a parameter.
     */
    Klient klient;
    LinearLayout layoutDrugiKrok;

    /**
     * Time of the last accepted send tap, in elapsedRealtime milliseconds; taps within 3000 ms of
     * it are ignored.
     */
    private long mLastClickTime = 0;
    /**
     * AML content returned by AmlWplataActivity. It serves one send attempt only.
     */
    private String amlTresc = null;
    /**
     * Becomes true once registerOperation runs and is never reset, so isOperacjaOK refuses every
     * later send from this activity.
     */
    private boolean isSended = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aneksowanie_leasingu);
        initWidgets();
    }

    protected void initWidgets() {
        editKodKlienta = findViewById(R.id.aneks_leasingu_edit_client_code);
        editKodKlienta.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        layoutDrugiKrok = findViewById(R.id.aneks_leasingu_layout_second_step);
        layoutDrugiKrok.setVisibility(View.GONE);
        spinnerSelectLeasing = findViewById(R.id.aneks_leasingu_spinner_select_obiekt);
        zaplacono = findViewById(R.id.aneks_leasingu_label_zaplacono);
        editKwota = findViewById(R.id.aneks_leasingu_edit_kwota_operacji);
        // Any edit of the amount discards AML content, including the prefill done by the spinner
        // listener, so content collected for one amount is never sent with another.
        editKwota.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                amlTresc = null;
            }
        });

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
        // Request code 1 is the contact-verification screen started in onClickSearchKlient;
        // cancelling it closes this activity.
        if (requestCode == 1) {
            //Potwierdzanie danych kontaktowych klienta.
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getBaseContext(), "Nie można kontynuować", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == 2) {
            //AML
            if (resultCode == RESULT_OK) {
                // Request code 2 is the AML screen. The returned content is only stored here, so
                // the operator must tap send again for it to be used; any other result leaves
                // amlTresc null, and the next send at the same amount opens the AML screen again.
                amlTresc = data.getExtras().getString("tresc");
            }

        }

    }

    public void onClickSearchKlient(View view) {

        if (!ConditionsChecker.checkBase(this, this)) {
            return;
        }

        try {
            String kodklienta = editKodKlienta.getText().toString().toUpperCase();
            if (kodklienta.length() == 0) {
                editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                editKodKlienta.requestFocus();
                return;
            }
            // The catch for BrakDanychException below reports an unknown code as a client that was
            // not found.
            klient = KlientDAO.get(kodklienta);
            // sprawdz czy jest wymagane potwierdzenie danych kontaktowych klienta
            if (UstawienieDAO.get("POTWIERDZANIE_DANYCH_KONTAKTOWYCH_KLIENTA").wartosc.equals("true")) {
                if (klient.czyWymaganaWeryfikacjaDanychKontaktowych()) {
                    // wymagane potwierdzenie danych kontaktowych klienta
                    Intent newActivity = new Intent(this, KlientInformacjeKontaktowe.class);
                    Bundle b = new Bundle();
                    b.putString("kod_klienta", klient.kod);
                    newActivity.putExtras(b);
                    // startActivityForResult returns at once, so prepareForm below still runs and
                    // the form sits behind the verification screen; a cancel there closes
                    // everything through onActivityResult.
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
        // Position 0 of this adapter is treated by the listener below as the no-choice entry.
        spinnerSelectLeasing.setAdapter(ClientArtefacts.getLeasingAneksowaleForKlient(klient, this));
        spinnerSelectLeasing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the leasing drops AML content gathered for the previous choice.
                amlTresc = null;
                if (position > 0) {
                    Leasing leasing = (Leasing) ((SpinnerItemData) parent.getItemAtPosition(position)).getObj();
                    try {
                        // A null zaplacono throws here and the catch blanks the label; an empty
                        // one leaves the label as it was.
                        if (!leasing.zaplacono.equals("")) {
                            String tekst_zaplacono = getResources().getString(R.string.splacono) + leasing.zaplacono;
                            zaplacono.setText(tekst_zaplacono);
                        }
                    } catch (Throwable e) {
                        zaplacono.setText("");
                    }
                    // Prefills the full outstanding gross cost, which is also the ceiling that
                    // isOperacjaOK enforces.
                    editKwota.setText(Utils.formatMoney(leasing.kosztyDoSplaceniaBrutto));
                } else {
                    onNothingSelected(parent);
                }
                editKwota.requestFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clearing the amount also fires the text watcher, so AML content is dropped here
                // too.
                editKwota.setText(null);
                editKwota.setEnabled(true);
                zaplacono.setText("");
            }
        });
    }

    public void onClickSendWplata(View view) {
        if (!ConditionsChecker.checkBase(this, this)) {
            return;
        }

        // odbijanie duplikatow
        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        try {

            AnekeUmowyLeasinguOperacja wplata = new AnekeUmowyLeasinguOperacja();
            wplata.isSended = isSended;
            try {
                // Accepts a comma as the decimal separator, so '1234,50' becomes 1234.5; empty or
                // non-numeric text stops here with a field error.
                wplata.kwotaWplaty = Double.parseDouble(editKwota.getText().toString().replace(",", "."));
            } catch (Exception e) {
                editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                editKwota.requestFocus();
                return;
            }
            wplata.aml = new AmlInfoType();
            wplata.aml.rodzaj = "WPLATA";
            wplata.aml.dataOperacji = Utils.now();
            wplata.aml.tresc = amlTresc;
            // The stored AML content is used up by this attempt, whatever its outcome.
            amlTresc = null;
            // The no-choice spinner entry carries no Leasing, so this throws, and the outer catch
            // shows an alert whose OK closes the activity.
            if (((SpinnerItemData) spinnerSelectLeasing.getSelectedItem()).getObj() instanceof Leasing) {
                wplata.leasing = (Leasing) ((SpinnerItemData) spinnerSelectLeasing.getSelectedItem()).getObj();
            } else {
                throw new Exception(getResources().getString(R.string.no_leasing_selected));
            }
            if (isOperacjaOK(wplata)) {
                //AML
                if (UstawienieDAO.get("AML").wartosc.equals("true")) {
                    // The threshold is inclusive: 4000.00 needs AML content and 3999.99 does not.
                    // With AML required and no content yet, the AML screen opens and this attempt
                    // ends without registering anything.
                    if (wplata.kwotaWplaty >= 4000) {
                        if (wplata.aml.tresc == null) {
                            Intent newActivity = new Intent(this, AmlWplataActivity.class);
                            startActivityForResult(newActivity, 2);
                            return;
                        }
                    }
                }
                try {
                    Wplata w = new Wplata();
                    w.leasing = wplata.leasing;
                    w.klient = wplata.leasing.getKlient();
                    w.kwotaWplaty = Utils.formatMoney(wplata.kwotaWplaty);
                    // Both printouts are rendered before registration so that their text travels
                    // with the operation in paragonWplaty and aneksDocument. Printing follows
                    // aneksujLeasing, so a call that throws prints nothing.
                    PotwierdzenieWplatyNaLeasingWydruk potwierdzenie = new PotwierdzenieWplatyNaLeasingWydruk(w);
                    potwierdzenie.decorate();
                    wplata.paragonWplaty = potwierdzenie.getParagon();

                    AneksLeasinguOdnowienie wydrukAnekeLeasinguOdnowienie = new AneksLeasinguOdnowienie(wplata);
                    wydrukAnekeLeasinguOdnowienie.decorate();
                    wplata.aneksDocument = wydrukAnekeLeasinguOdnowienie.getParagon();

                    registerOperation(wplata);
                    potwierdzenie.print(this);
                    // Font size 1 applies only to the annex printout; the payment confirmation
                    // prints with its default.
                    wydrukAnekeLeasinguOdnowienie.setFontSize(1);
                    wydrukAnekeLeasinguOdnowienie.print(this);
                } catch (Throwable e) {
                    Telemetry.telemetryException("WplataActivity", e);
                    showAlert(e.getMessage());
                }
            }
        } catch (Throwable e) {
            Telemetry.telemetryException("WplataActivity", e);
            showAlert(e.getMessage());
        }
    }

    private void registerOperation(AnekeUmowyLeasinguOperacja wplata) {
        // Marked as sent before the call, so isOperacjaOK rejects a later send even if the call
        // throws.
        isSended = wplata.isSended = true;
        CobradorApi2Client cobradorApi2Client = new CobradorApi2Client();
        cobradorApi2Client.aneksujLeasing(wplata);
    }

    /**
     * Checks in order: the user is logged in, nothing was sent yet, the amount is above zero and
     * not above the leasing's kosztyDoSplaceniaBrutto. With 1500.00 outstanding, 1500 passes and
     * 1500.01 is refused. Field errors keep the activity open, while the first two checks use
     * showAlert, which closes it on OK.
     */
    protected Boolean isOperacjaOK(AnekeUmowyLeasinguOperacja wplata) {
        if (!Uzytkownik.isLogIn()) {
            showAlert(getResources().getString(R.string.not_logged_in));
            return false;
        }
        if (wplata.isSended) {
            showAlert("Wpłata została już zarejestrowana w systemie centralnym.");
            return false;
        }
        try {
            if (wplata.kwotaWplaty <= 0) {
                editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                editKwota.requestFocus();
                return false;
            }
            double max = wplata.leasing.kosztyDoSplaceniaBrutto;
            if (wplata.kwotaWplaty > max) {
                editKwota.setError(getResources().getString(R.string.cashin_amount_too_much));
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
     * Error dialog whose OK also finishes the activity, so every path that reports through it ends
     * the flow.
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
