/*
 * Runs a three-step form that moves a client's debt onto a loan. Searching a client code loads the
 * client through KlientDAO, may open a contact-verification screen, and fills the debt spinner.
 * Choosing a debt fills the company spinner, pre-fills the payment amount and reveals step three.
 * The send button copies the selections into a WierzytelnoscToPozyczka and validates it in
 * isOperacjaOK. It then builds the receipts with WykupWierzytelnosci, registers the operation
 * through CobradorApiClient and prints. The activity fields isSended and mLastClickTime guard
 * against a second registration and against rapid repeat presses.
 */
package braga.cobrador.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wierzytelnosc;
import braga.cobrador.model.WierzytelnoscToPozyczka;
import braga.cobrador.print.WykupWierzytelnosci;
import braga.cobrador.store.AvailableCompany;
import braga.cobrador.store.ClientArtefacts;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.SpinnerItemData;

public class WierzytelnoscActivity extends AppCompatActivity {

    /**
     * Elapsed-realtime stamp of the last send press that got past the 3000 ms debounce; rejected
     * presses do not update it.
     */
    private long mLastClickTime = 0;
    /**
     * Becomes true in registerOperation and is copied into every new WierzytelnoscToPozyczka, so
     * isOperacjaOK refuses any later send from this activity instance.
     */
    private boolean isSended = false;

    TextView labelKodKlienta;
    TextView labelSelectPozyczka;
    TextView labelSelectFirma;
    TextView labelNumerUmowy;
    TextView labelKwotaWplaty;
    TextView zaplacono;

    EditText editKodKlienta;
    EditText editNumerUmowy;
    EditText editKwotaWplaty;

    LinearLayout layoutDrugiKrok;
    LinearLayout layoutTrzeciKrok;

    Klient klient;

    Button buttonSearchKlient;

    Spinner spinnerSelectPozyczka;
    Spinner spinnerSelectFirma;

    Switch switchCzyUmazamy;

    Button printAndSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wierzytelnosc);
        initWidgets();
    }

    /**
     * Called once from onCreate: looks the views up and hides steps two and three.
     */
    protected void initWidgets()
    {
        labelKodKlienta = findViewById(R.id.label_wierzytelnosc_kod_klienta);
        labelKodKlienta.setVisibility(View.VISIBLE);
        editKodKlienta = findViewById(R.id.edit_wierzytelnosc_kod_klienta);
        editKodKlienta.setVisibility(View.VISIBLE);
        // The AllCaps filter uppercases typed input, and the search handler uppercases the text
        // again before the lookup.
        editKodKlienta.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        buttonSearchKlient= findViewById(R.id.button_wierzytelnosc_szukaj_klienta);
        buttonSearchKlient.setVisibility(View.VISIBLE);

        // Shows the number of the loan the selected debt came from; it is cleared on every spinner
        // selection.
        zaplacono= findViewById(R.id.label_wierzytelnosci_pozyczka_from);

        initWidgetsSecondStep();
    }

    /**
     * Only the two step layouts are hidden here, while their children are made visible, so later
     * code reveals a step just by toggling its layout.
     */
    protected void initWidgetsSecondStep()
    {
        layoutDrugiKrok = findViewById(R.id.layout_wierzytelnosc_drugi_krok);
        layoutDrugiKrok.setVisibility(View.GONE);

        layoutTrzeciKrok = findViewById(R.id.layout_wierzytelnosc_trzeci_krok);
        layoutTrzeciKrok.setVisibility(View.GONE);

        labelSelectPozyczka = findViewById(R.id.label_wierzytelnosc_select_pozyczka);
        labelSelectPozyczka.setVisibility(View.VISIBLE);
        spinnerSelectPozyczka = findViewById(R.id.spinner_wierzytelnosc_select_pozyczka);
        spinnerSelectPozyczka.setVisibility(View.VISIBLE);

        labelSelectFirma= findViewById(R.id.label_wierzytelnosc_select_firma);
        labelSelectFirma.setVisibility(View.VISIBLE);
        spinnerSelectFirma= findViewById(R.id.spinner_wierzytelnosc_select_company);
        spinnerSelectFirma.setVisibility(View.VISIBLE);

        labelNumerUmowy= findViewById(R.id.label_wierzytelnosc_numer_umowy);
        labelNumerUmowy.setVisibility(View.VISIBLE);
        editNumerUmowy= findViewById(R.id.edit_wierzytelnosc_numer_umowy);
        editNumerUmowy.setVisibility(View.VISIBLE);

        labelKwotaWplaty= findViewById(R.id.label_wierzytelnosc_kwota_wplaty);
        labelKwotaWplaty.setVisibility(View.VISIBLE);
        editKwotaWplaty= findViewById(R.id.edit_wierzytelnosc_kwota_wplaty);
        editKwotaWplaty.setVisibility(View.VISIBLE);

        switchCzyUmazamy= findViewById(R.id.switch_wierzytelnosc_umozyc);
        switchCzyUmazamy.setVisibility(View.VISIBLE);

        printAndSend = findViewById(R.id.button_wierzytelnosc_print_and_send);
        printAndSend.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each time the screen resumes, focus returns to the client-code field.
        editKodKlienta.requestFocus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Request code 1 is the contact-verification screen started by the search. If the user cancels
     * it, this whole screen closes, because the debt form has already been prepared behind it; all
     * other results are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if((requestCode == 1) && (resultCode == RESULT_CANCELED))
        {
            Toast.makeText(getBaseContext(), "Nie można kontynuować", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void onClickSearchKlientDlaWierzytelnosci(View v)
    {
        // Nothing happens unless ConditionsChecker.checkBase returns true.
        if(ConditionsChecker.checkBase(this, WierzytelnoscActivity.this) == true)
        {
            try {

                // get klient code
                String kodKlienta = editKodKlienta.getText().toString().toUpperCase();

                // if field is empty display alert
                if(kodKlienta.length() == 0) {
                    // An empty code only marks the field with an error; no lookup is made.
                    editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                    editKodKlienta.requestFocus();
                }
                else {

                    // A BrakDanychException thrown by the lookups is caught below and shown as
                    // "client not found" on the code field.
                    klient = KlientDAO.get(kodKlienta);

                    // Verification is required only when the stored setting is exactly "true" and
                    // the client itself reports that it needs its contact data checked.
                    String pierwszyKontakt = UstawienieDAO.get("POTWIERDZANIE_DANYCH_KONTAKTOWYCH_KLIENTA").wartosc;

                    if((pierwszyKontakt.equals("true")) && (klient.czyWymaganaWeryfikacjaDanychKontaktowych() == true)) {
                        Intent intent = new Intent(this, KlientInformacjeKontaktowe.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("kod_klienta", klient.kod);
                        intent.putExtras(bundle);
                        // startActivityForResult returns at once, so prepareForm below still runs
                        // and the form sits under the verification screen until it returns.
                        startActivityForResult(intent, 1);

                    }
                    // prepare form for "Wierzytelnosc"
                    prepareForm(klient);
                }
            }
            catch (BrakDanychException ex)
            {
                editKodKlienta.setError(getResources().getString(R.string.no_client_found));
                editKodKlienta.requestFocus();
            }
            catch (Exception e) {
                // Any other failure, for example a missing setting, is shown only as a toast.
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //
    // show second step of the form and fill the debt spinner
    //
    private void prepareForm(Klient klient)
    {
        // Reveals step two; step three stays hidden until a debt is picked.
        layoutDrugiKrok.setVisibility(View.VISIBLE);

        // The adapter comes from ClientArtefacts for this client; the listener below treats
        // position 0 as the "nothing chosen" entry.
        spinnerSelectPozyczka.setAdapter(ClientArtefacts.getAdapterForSpinnerWierzytelnosci(klient, WierzytelnoscActivity.this));
        spinnerSelectPozyczka.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {

                    String temp;
                    zaplacono.setText("");
                    // Picking position 0 hides step three but leaves the amount and company
                    // spinner as they were.
                    if(position > 0) {
                        // Each spinner item wraps its Wierzytelnosc in SpinnerItemData.
                        Wierzytelnosc wierzytelnosc = (Wierzytelnosc) ((SpinnerItemData) parent.getItemAtPosition(position)).getObj();

                        // zapełnij spinner firmy
                        int layoutId = R.layout.spinner_select_item;
                        // The company list is rebuilt for each chosen debt because it depends on
                        // that debt's loan.
                        spinnerSelectFirma.setAdapter(AvailableCompany.getInstance().getAdapterForSpinner(getBaseContext(), layoutId, wierzytelnosc.getPozyczka()));

                        // The amount is pre-filled with kosztyOdnowienia, and the source loan
                        // number is shown, only when the debt has an id.
                        if (wierzytelnosc.idWierzytelnosc != null) {

                            editKwotaWplaty.setText(wierzytelnosc.kosztyOdnowienia);
                            temp = getString(R.string.zpozyczki) + wierzytelnosc.getPozyczka().numerUmowy;
                            zaplacono.setText(temp);
                        }

                        layoutTrzeciKrok.setVisibility(View.VISIBLE);
                    }
                    else {
                        layoutTrzeciKrok.setVisibility(View.GONE);
                    }

                }
                catch (Exception e) {
                    // An exception here is only printed, so step three keeps whatever visibility
                    // it had before.
                    e.printStackTrace();
                }
            }
            // With no selection at all, the amount is cleared and step three is hidden.
            public void onNothingSelected(AdapterView<?> parent) {

                editKwotaWplaty.setText(null);
                layoutTrzeciKrok.setVisibility(View.GONE);
            }
        });
    }

    //
    // Przeksiegowanie wierzytelnosci na pozyczke
    //
    public void onClickSendDeptToLoan(View v)
    {
        // Example: an accepted press at 10000 ms blocks a press at 11500 ms (difference 1500), and
        // a press at 13100 ms passes (difference 3100).
        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        try {

            // inicjuj atrybuty do wykupu
            WierzytelnoscToPozyczka wierzytelnoscToPozyczka = new WierzytelnoscToPozyczka();
            // The activity-level flag is carried into the object so that isOperacjaOK can detect
            // an operation that was already registered.
            wierzytelnoscToPozyczka.isSended = isSended;

            // The casts assume a debt item and a Firma are selected; a cast or null failure falls
            // to the outer catch, which reports telemetry and shows the closing alert.
            wierzytelnoscToPozyczka.idWierzytelnosc = ((Wierzytelnosc) ((SpinnerItemData) spinnerSelectPozyczka.getSelectedItem()).getObj()).idWierzytelnosc;
            wierzytelnoscToPozyczka.idFirma = ((Firma) spinnerSelectFirma.getSelectedItem()).idFirma;
            wierzytelnoscToPozyczka.numerUmowy = editNumerUmowy.getText().toString();
            wierzytelnoscToPozyczka.wplata = editKwotaWplaty.getText().toString();
            // The switch decides whether the debt is closed by this operation.
            wierzytelnoscToPozyczka.zamknacWierzytelnosc = switchCzyUmazamy.isChecked();

            // When validation fails, isOperacjaOK has already shown its own message or field
            // error.
            if(isOperacjaOK(wierzytelnoscToPozyczka) == true) {
                WykupWierzytelnosci wykup;
                try {
                    wykup = new WykupWierzytelnosci(wierzytelnoscToPozyczka);

                    // The payment and transfer receipt texts are read only after decorate() has
                    // run.
                    wykup.decorate();

                    wierzytelnoscToPozyczka.paragonWplaty = wykup.getParagonWplaty().getParagon();
                    wierzytelnoscToPozyczka.paragonPrzeksiegowania = wykup.getParagon();

                    // Registration comes before printing, so a print failure still leaves the
                    // operation registered and isSended true; a retry is then refused.
                    registerOperation(wierzytelnoscToPozyczka);
                    wykup.print(WierzytelnoscActivity.this);
                }
                catch (Throwable ex)
                {
                    // The alert's OK button finishes the activity, so after any failure the user
                    // leaves this screen.
                    Telemetry.telemetryException("WierzytelnoscActivity", ex);
                    showAlert(ex.getMessage());
                }
            }
        }
        catch (Throwable ex)
        {
            Telemetry.telemetryException("WierzytelnoscActivity", ex);
            showAlert(ex.getMessage());
        }
    }

    //
    // Rejestruje operacje w systemie centralnym
    //
    private void registerOperation(WierzytelnoscToPozyczka wtp) {
        // The flag is set before the API call, so even if the call throws, later presses are
        // refused by isOperacjaOK.
        isSended = wtp.isSended = true;

        CobradorApiClient cac = new CobradorApiClient();
        cac.splataWierzytelnosci(wtp);
    }

    /**
     * Checks run in order and the first failure returns false. Login and already-sent problems use
     * showAlert, which closes the screen. Missing selections use showMeessage, which keeps the
     * screen open. Amount problems set an error on the amount field.
     */
    private boolean isOperacjaOK(WierzytelnoscToPozyczka wierzytelnoscToPozyczka) {
        // check user is logged in
        if(Uzytkownik.isLogIn() == false) {
            showAlert(getResources().getString(R.string.not_logged_in));
            return false;
        }

        if(wierzytelnoscToPozyczka.isSended == true) {
            showAlert("Operacja została już zarejestrowana w systemie centralnym.");
            return false;
        }

        // check if wierzytelnosc is selected
        if(wierzytelnoscToPozyczka.idWierzytelnosc.equals("")) {
            showMeessage(getResources().getString(R.string.dept_not_selected));
            spinnerSelectPozyczka.requestFocus();
            return false;
        }

        // check if firma is selected
        if(wierzytelnoscToPozyczka.idFirma.equals("")) {
            showMeessage(getResources().getString(R.string.company_not_selected));
            spinnerSelectFirma.requestFocus();
            return false;
        }

        // check if numerUmowy is selected
        if(wierzytelnoscToPozyczka.numerUmowy.equals("")) {
            showMeessage(getResources().getString(R.string.contract_number_invalid));
            editNumerUmowy.requestFocus();
            return false;
        }

        try {
            // check value of cashin_amount
            if (Double.parseDouble(wierzytelnoscToPozyczka.wplata) <= 0) {
                editKwotaWplaty.setError(getResources().getString(R.string.cashin_amount_incorrect));
                editKwotaWplaty.requestFocus();
                return false;
            }

            // check value of cashin_amount vs maksymalneKosztyOdnowienia
            if(Double.parseDouble(wierzytelnoscToPozyczka.getWierzytelnosc().maksymalneKosztyOdnowienia) > 0) {
                if (Double.parseDouble(wierzytelnoscToPozyczka.wplata) > Double.parseDouble(wierzytelnoscToPozyczka.getWierzytelnosc().maksymalneKosztyOdnowienia)) {
                    editKwotaWplaty.setError(getResources().getString(R.string.cashin_amount_too_much));
                    editKwotaWplaty.requestFocus();
                    return false;
                }
            }
            else {
                if (Double.parseDouble(wierzytelnoscToPozyczka.wplata) > Double.parseDouble(wierzytelnoscToPozyczka.getWierzytelnosc().kosztyOdnowienia)) {
                    editKwotaWplaty.setError(getResources().getString(R.string.cashin_amount_too_much));
                    editKwotaWplaty.requestFocus();
                    return false;
                }
            }
        }
        catch (NumberFormatException ex) {

            editKwotaWplaty.setError(getResources().getString(R.string.cashin_amount_incorrect));
            editKwotaWplaty.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Used for blocking errors: pressing OK dismisses the dialog and finishes the activity.
     */
    private void showAlert(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WierzytelnoscActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
        alertDialogBuilder.setTitle("Alert");
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setIcon(R.drawable.ic_error_red_24dp);


        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
                finish();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Same dialog as showAlert, but OK only dismisses it and the form stays open for correction.
     */
    private void showMeessage(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WierzytelnoscActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
        alertDialogBuilder.setTitle("Alert");
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setIcon(R.drawable.ic_error_red_24dp);


        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }
}
