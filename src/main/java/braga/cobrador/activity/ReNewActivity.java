/*
 * Runs a three-step loan renewal form: a client code lookup reveals the loan spinner, picking a
 * loan prefills the cost payment and reveals the final step, and saving builds an Odnowienie from
 * the form. A renewal that passes the checks gets two receipts, is sent through CobradorApiClient
 * and is then printed. The isSended field is shared between save attempts, so a renewal registered
 * once is refused on later taps from this screen. When the
 * POTWIERDZANIE_DANYCH_KONTAKTOWYCH_KLIENTA setting is "true" and the client needs it, a
 * contact-details screen is opened with request code 1, and cancelling it closes this screen.
 */
package braga.cobrador.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Firma;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Odnowienie;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.Produkt;
import braga.cobrador.print.OdnowieniePozyczki;
import braga.cobrador.store.AvailableCompany;
import braga.cobrador.store.ClientArtefacts;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.SpinnerItemData;

public class ReNewActivity extends AppCompatActivity {

    LinearLayout layoutDrugiKrok;
    LinearLayout layoutTrzeciKrok;
    Spinner spinnerSelectPozyczka;
    TextView labelSelectFirma;
    Spinner spinnerSelectFirma;
    EditText editKwotaWplaty;
    EditText editKodKlienta;
    EditText editNumerUmowy;
    Switch switchSplacona;
    /**
     * Time of the last accepted save tap, from SystemClock.elapsedRealtime(); the starting value
     * of 0 lets the first tap through.
     */
    private long mLastClickTime = 0;
    /**
     * Set by registerOperation once a renewal has been sent, and copied into each new Odnowienie
     * so that isOdnowienieOK rejects any later save from this screen instance.
     */
    private boolean isSended = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_re_new);
        initWidgets();
    }

    /**
     * Runs once from onCreate, so steps two and three stay as they are when the activity returns
     * to the foreground. The AllCaps filter upper-cases the client code as it is entered.
     */
    private void initWidgets() {
        editKodKlienta = findViewById(R.id.renew_edit_client_code);
        editKodKlienta.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        layoutDrugiKrok = findViewById(R.id.renew_layout_second_step);
        layoutDrugiKrok.setVisibility(View.GONE);
        layoutTrzeciKrok = findViewById(R.id.renew_layout_third_step);
        layoutTrzeciKrok.setVisibility(View.GONE);
        labelSelectFirma = findViewById(R.id.renew_label_select_company);
        spinnerSelectPozyczka = findViewById(R.id.renew_spinner_select_pozyczka);
        spinnerSelectFirma = findViewById(R.id.renew_spinner_select_company);
        editNumerUmowy = findViewById(R.id.edit_numer_umowy);
        editKwotaWplaty = findViewById(R.id.renew_edit_kwota_operacji);
        switchSplacona = findViewById(R.id.renew_splacona);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts the cursor back in the client code field each time the screen returns to the
        // foreground, including after the contact-details screen closes.
        editKodKlienta.requestFocus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the contact-details screen started by the search. A cancel there ends
        // the renewal and closes this screen, and any other result leaves the prepared form in
        // place.
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getBaseContext(), "Nie można kontynuować", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    public void onClickSearchKlientForOdnowienie(View v) {
        // Nothing happens unless ConditionsChecker.checkBase passes for this activity.
        if (ConditionsChecker.checkBase(this, this)) {
            try {
                String clientCode = editKodKlienta.getText().toString().toUpperCase();
                if (clientCode.length() != 0) {
                    // A client that cannot be found surfaces as BrakDanychException and is shown
                    // as an error on the code field; any other exception is shown as a toast.
                    Klient klient = KlientDAO.get(clientCode);
                    // The setting value must be exactly "true"; any other text skips the contact
                    // check.
                    if (UstawienieDAO.get("POTWIERDZANIE_DANYCH_KONTAKTOWYCH_KLIENTA").wartosc.equals("true")) {
                        if (klient.czyWymaganaWeryfikacjaDanychKontaktowych()) {
                            Intent intent = new Intent(this, KlientInformacjeKontaktowe.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("kod_klienta", klient.kod);
                            intent.putExtras(bundle);
                            // startActivityForResult returns at once, so prepareForm below still
                            // runs and the form is ready beneath the contact screen;
                            // onActivityResult closes everything if that screen is cancelled.
                            startActivityForResult(intent, 1);
                        }
                    }
                    prepareForm(klient);
                } else {
                    editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                    editKodKlienta.requestFocus();
                }
            } catch (BrakDanychException e) {
                editKodKlienta.setError(getResources().getString(R.string.no_client_found));
                editKodKlienta.requestFocus();
            } catch (Exception e) {
                Toast.makeText(getBaseContext(),e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Shows step two and fills the loan spinner for this client, and the selection listener
     * controls step three and the company picker. Calling it again for another client replaces
     * both the adapter and the listener.
     */
    private void prepareForm(Klient klient) {
        layoutDrugiKrok.setVisibility(View.VISIBLE);
        spinnerSelectPozyczka.setAdapter(ClientArtefacts.getAdapterForSpinnerWithIconsForRenew(klient, this));
        spinnerSelectPozyczka.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The company picker is shown by default and hidden below for products that keep
                // the old loan's company.
                labelSelectFirma.setVisibility(View.VISIBLE);
                spinnerSelectFirma.setVisibility(View.VISIBLE);
                // Position 0 is not treated as a loan: it hides step three, so a real loan must be
                // picked before the save fields appear.
                if (position > 0) {
                    SpinnerItemData si = (SpinnerItemData) parent.getItemAtPosition(position);
                    Pozyczka sourcePozyczka = (Pozyczka) si.getObj();
                    // The company list is built for the chosen loan, so it is rebuilt on every
                    // selection.
                    spinnerSelectFirma.setAdapter(AvailableCompany.getInstance().getAdapterForSpinner(getBaseContext(), R.layout.spinner_select_item, sourcePozyczka));
                    // Prefills the payment with kosztyOdnowienia when the loan has it, otherwise
                    // with koszty; the user may edit it, and isOdnowienieOK checks the final
                    // value.
                    if (sourcePozyczka.kosztyOdnowienia == null) {
                        editKwotaWplaty.setText(sourcePozyczka.koszty);
                    } else {
                        editKwotaWplaty.setText(sourcePozyczka.kosztyOdnowienia);
                    }

                    // For M6, OPEN52, OPEN52PLUS and OPEN104 the company picker is hidden, and
                    // onClickSaveReNew then copies idFirma from the old loan because it tests this
                    // visibility.
                    if (sourcePozyczka.idProdukt.equals(Produkt.M6)) {
                        labelSelectFirma.setVisibility(View.GONE);
                        spinnerSelectFirma.setVisibility(View.GONE);
                    } else
                        if(sourcePozyczka.idProdukt.equals(Produkt.OPEN52)) {
                            labelSelectFirma.setVisibility(View.GONE);
                            spinnerSelectFirma.setVisibility(View.GONE);
                        } else
                            if(sourcePozyczka.idProdukt.equals(Produkt.OPEN52PLUS)) {
                                labelSelectFirma.setVisibility(View.GONE);
                                spinnerSelectFirma.setVisibility(View.GONE);
                            } else
                                if(sourcePozyczka.idProdukt.equals(Produkt.OPEN104)) {
                                    labelSelectFirma.setVisibility(View.GONE);
                                    spinnerSelectFirma.setVisibility(View.GONE);
                                }

                    layoutTrzeciKrok.setVisibility(View.VISIBLE);
                } else {
                    layoutTrzeciKrok.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                layoutTrzeciKrok.setVisibility(View.GONE);
            }
        });
    }

    public void onClickSaveReNew(View v) {
        // Taps within 3000 ms of the last accepted one are dropped. The time is stored before
        // validation, so a tap that fails a check also blocks the next 3 s.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        try {
            Odnowienie odnowienie = new Odnowienie();
            odnowienie.isSended = isSended;
            odnowienie.staraPozyczka = (Pozyczka) ((SpinnerItemData) spinnerSelectPozyczka.getSelectedItem()).getObj();
            odnowienie.kwotaWplatyKosztow = editKwotaWplaty.getText().toString();
            odnowienie.nowaPozyczka = new Pozyczka();
            odnowienie.nowaPozyczka.idPozyczka = "";

            // For PSZCZOLKA90 the new capital is the smaller of the old capital and
            // getKapitalPlusKoszty(). With kapital "1000" and a sum of 1200 it stays "1000"; with
            // a sum of 900 it becomes "900.0" via Double.toString. Other products take
            // kapitalPozyczkiOdnawianej as given.
            if (odnowienie.staraPozyczka.idProdukt.equals(Produkt.PSZCZOLKA90)) {
                if(odnowienie.staraPozyczka.getKapitalPlusKoszty() > Double.parseDouble(odnowienie.staraPozyczka.kapital)) {
                    odnowienie.nowaPozyczka.kapital = odnowienie.staraPozyczka.kapital;
                } else {
                    odnowienie.nowaPozyczka.kapital = odnowienie.staraPozyczka.getKapitalPlusKoszty().toString();
                }

            } else {
                odnowienie.nowaPozyczka.kapital = odnowienie.staraPozyczka.kapitalPozyczkiOdnawianej;
            }
            odnowienie.nowaPozyczka.numerUmowy = editNumerUmowy.getText().toString();

            // The visibility set by the selection listener decides where the company comes from,
            // which keeps the picker and the saved value in step.
            if (spinnerSelectFirma.getVisibility() == View.VISIBLE) {
                odnowienie.nowaPozyczka.idFirma = ((Firma) spinnerSelectFirma.getSelectedItem()).idFirma;
            } else {
                odnowienie.nowaPozyczka.idFirma = odnowienie.staraPozyczka.idFirma;
            }
            odnowienie.splacona = switchSplacona.isChecked();

            //GUID
            if (odnowienie.nowaPozyczka.guid != null) {
                odnowienie.guid = odnowienie.nowaPozyczka.guid;
            }

            if (isOdnowienieOK(odnowienie)) {
                try {
                    // decorate() runs before either receipt is read. Both receipts are stored on
                    // the renewal before registerOperation, so the sent record carries them.
                    OdnowieniePozyczki odnowieniePozyczki = new OdnowieniePozyczki(odnowienie);
                    odnowieniePozyczki.decorate();

                    //Pierwszy paragon
                    odnowienie.paragonPrzeksiegowania = odnowieniePozyczki.getParagon();
                    //Drugi Paragon
                    odnowienie.paragonWplaty = odnowieniePozyczki.getParagonWplaty().getParagon();
                    // Registration comes before printing. If print throws, the renewal has already
                    // been sent and isSended blocks a resend, while the alert closes the screen.
                    registerOperation(odnowienie);
                    odnowieniePozyczki.print(this);
                } catch (Throwable e) {
                    Telemetry.telemetryException("ReNewActivity", e);
                    showAlert(e.getMessage());
                }
            }
        } catch (Throwable e) {
            Telemetry.telemetryException("ReNewActivity", e);
            showAlert(e.getMessage());
        }
    }

    private void registerOperation(Odnowienie odnowienie) {
        // The flag is set on both the field and the renewal before the request is made, so later
        // saves are refused whatever the API call does.
        isSended = odnowienie.isSended = true;
        CobradorApiClient client = new CobradorApiClient();
        client.odnowieniePozyczki(odnowienie);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which is reported and focused.
     * Returns true only when every check passes.
     */
    protected boolean isOdnowienieOK(Odnowienie odnowienie) {
        if (odnowienie.isSended) {
            showAlert("Wpłata została już zarejestrowana w systemie centralnym.");
            return false;
        }
        // A loan with an empty idPozyczka counts as no loan selected.
        if (odnowienie.staraPozyczka.idPozyczka.equals("")) {
            showMeessage(getResources().getString(R.string.select_pozyczka));
            spinnerSelectPozyczka.requestFocus();
            return false;
        }

        // A company is required only when its picker is shown; when the picker is hidden, the old
        // loan's company is used.
        if (spinnerSelectFirma.getVisibility() == View.VISIBLE) {
            if (odnowienie.nowaPozyczka.idFirma.equals("")) {
                showMeessage(getResources().getString(R.string.company_not_selected));
                spinnerSelectFirma.requestFocus();
                return false;
            }
        }

        if (odnowienie.nowaPozyczka.numerUmowy.equals("")) {
            editNumerUmowy.setError(getResources().getString(R.string.contract_number_invalid));
            editNumerUmowy.requestFocus();
            return false;
        }

        // A loan whose getKapitalRazyKoszty() is zero or negative is refused as empty.
        if (0.0 >= odnowienie.staraPozyczka.getKapitalRazyKoszty()) {
            showMeessage(getResources().getString(R.string.empty_pozyczka));
            spinnerSelectPozyczka.requestFocus();
            return false;
        }

        try {
            // Any non-numeric payment, including an empty field, ends in the NumberFormatException
            // branch with the incorrect-amount error.
            Double gotowkaWplataDouble = Double.parseDouble(odnowienie.kwotaWplatyKosztow);
            if(0.0 >= gotowkaWplataDouble) {
                editKwotaWplaty.setError(getResources().getString(R.string.cashin_amount_incorrect));
                editKwotaWplaty.requestFocus();
                return false;
            }

            // The upper limit is maksymalneKosztyOdnowienia; if that is null or not a number,
            // parsing throws and koszty is used instead. Example: a limit of "150" with a payment
            // of "200" fails as too much, while a payment of "150" passes.
            double kosztDouble = 999999999999.00;
            if (!odnowienie.staraPozyczka.idPozyczka.equals("")) {
                try {
                    kosztDouble = Double.parseDouble(odnowienie.staraPozyczka.maksymalneKosztyOdnowienia);
                } catch (Exception e){
                    kosztDouble = Double.parseDouble(odnowienie.staraPozyczka.koszty);
                }
            }

            if(Double.parseDouble(odnowienie.kwotaWplatyKosztow) > kosztDouble) {
                editKwotaWplaty.setError(getResources().getString(R.string.cashin_amount_too_much));
                editKwotaWplaty.requestFocus();
                return false;
            }
        } catch (NumberFormatException nfe) {
            editKwotaWplaty.setError(getResources().getString(R.string.cashin_amount_incorrect));
            editKwotaWplaty.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Dismissing this alert also finishes the activity, so every error reported through it ends
     * the renewal.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReNewActivity.this,R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                ReNewActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Unlike showAlert, dismissing only closes the dialog, so the user can correct the field and
     * save again.
     */
    private void showMeessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReNewActivity.this,R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

}
