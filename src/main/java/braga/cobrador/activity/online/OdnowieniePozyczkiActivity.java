/*
 * Runs an online renewal flow for a client's Pozyczka as a stepped form. Entering a client code
 * loads the client via KlientDAO and fills a spinner of that client's Pozyczka items. Choosing one
 * triggers an asynchronous offer check through CobradorApi2Client. If an offer comes back, step
 * four is filled for renewal. If not, step three lets the user pick a Firma and contract number to
 * request an offer, then re-check it with the sprawdzOferte button. The renewal click validates
 * the amount, builds and prints receipts from an Odnowienie, and sends the operation before
 * calling OfflineDAO.synchonize. The shared fields pozyczkaOdnawiana, ofertaPozyczki, isSended and
 * mLastClickTime carry state between these steps and the callbacks.
 */
package braga.cobrador.activity.online;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;
import braga.cobrador.comm.CobradorApi2Client;
import braga.cobrador.comm.ResponseHandler;
import braga.cobrador.comm.ResponseInfo;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.OfflineDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.ErrorResponse;
import braga.cobrador.model.ErrorType;
import braga.cobrador.model.Firma;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Odnowienie;
import braga.cobrador.model.OdnowieniePozyczkiOperation;
import braga.cobrador.model.OfertaDlaPozyczkiOperation;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.PrzygotowanieOfertyPozyczkiOperation;
import braga.cobrador.print.OdnowieniePozyczki;
import braga.cobrador.store.AvailableCompany;
import braga.cobrador.store.ClientArtefacts;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.SpinnerItemData;

import org.json.JSONArray;
import org.json.JSONObject;

public class OdnowieniePozyczkiActivity extends AppCompatActivity {

    /**
     * Debounce window in milliseconds for onClickZlecPrzygotowanieOferty, compared with
     * SystemClock.elapsedRealtime; for example, a second tap 1500 ms after the first is ignored
     * because 1500 < 3000.
     */
    public static final int RETRY_OPERATION_TIMEOUT = 3000; // 3 seconds
    /**
     * Time of the last accepted offer-preparation tap, on the elapsedRealtime clock; it starts at
     * zero.
     */
    private long mLastClickTime = 0L;
    /**
     * Set to true by registerOdnowienieOperation and copied into every new
     * OdnowieniePozyczkiOperation, so isMoznaOdnowic refuses a second renewal from this activity
     * instance; initWidgets does not clear it, so it survives onResume.
     */
    private boolean isSended = false;

    LinearLayout layoutDrugiKrok;
    LinearLayout layoutTrzeciKrok;
    LinearLayout layoutCzwartyKrok;

    Spinner spinnerSelectPozyczka;
    Spinner spinnerSelectFirma;
    EditText editNumerUmowy;
    Button sprawdzOferte;

    EditText editNumerUmowyOdnowienie;
    EditText editNazwaFirmyOdnowienie;
    EditText editKwotaWplaty;
    Switch splacona;
    EditText editKodKlienta;
    /**
     * The Pozyczka chosen in the spinner; the offer callback checks the response guid against it,
     * and the renewal uses its cost fields and places it in Odnowienie.staraPozyczka.
     */
    Pozyczka pozyczkaOdnawiana;
    /**
     * Built from the server's pozyczkaOferta object and sent as the pozyczka of the renewal
     * operation.
     */
    Pozyczka ofertaPozyczki;
    /**
     * Progress indicator shown only while an offer request is in flight.
     */
    ProgressBar kreciolek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odnowienie_pozyczki_online);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initWidgets runs on every resume, so returning to the screen hides steps two to four and
        // clears pozyczkaOdnawiana and ofertaPozyczki, restarting the flow from the client code.
        initWidgets();
        editKodKlienta.requestFocus();
    }

    private void initWidgets() {
        // Krok pierwszy
        editKodKlienta = findViewById(R.id.odnowieni_online_edit_client_code);
        // Input is upper-cased here, and the lookup upper-cases the text again before searching.
        editKodKlienta.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        layoutDrugiKrok = findViewById(R.id.odnowienie_online_krok_drugi);
        layoutDrugiKrok.setVisibility(View.GONE);
        layoutTrzeciKrok = findViewById(R.id.odnowienie_online_krok_trzeci);
        layoutTrzeciKrok.setVisibility(View.GONE);
        layoutCzwartyKrok = findViewById(R.id.odnowienie_online_krok_czwarty);
        layoutCzwartyKrok.setVisibility(View.GONE);

        spinnerSelectPozyczka = findViewById(R.id.odnowienie_online_spinner_select_pozyczka);
        spinnerSelectFirma = findViewById(R.id.odnowienie_online_spinner_select_company);

        editNumerUmowy = findViewById(R.id.odnowienie_online_edit_numer_umowy);
        kreciolek = findViewById(R.id.odnowienie_online_kreciolek);
        kreciolek.setVisibility(View.GONE);

        editNazwaFirmyOdnowienie = findViewById(R.id.odnowienie_online_nazwa_firmy_oferty_zaakceptowanej);
        editNumerUmowyOdnowienie = findViewById(R.id.odnowienie_online_edit_numer_umowy_zaakceptowanej);
        editKwotaWplaty = findViewById(R.id.odnowienie_online_kwota_wplaty);
        splacona = findViewById(R.id.odnowienie_online_splacona);
        sprawdzOferte = findViewById(R.id.odnowienie_online_sprawdz_oferty);
        // Hidden until an offer preparation has been requested; przygotujFormatkeDoOfertowania
        // also reads its visibility as a flag.
        sprawdzOferte.setVisibility(View.GONE);

        pozyczkaOdnawiana = null;
        ofertaPozyczki = null;
    }

    public void onClickSearchKlientForOdnowienieOnLine(View view) {
        // When ConditionsChecker.checkBase reports false, the search stops without any message
        // from this method.
        if (!ConditionsChecker.checkBase(this, this))
            return;
        try {
            String kod = editKodKlienta.getText().toString().toUpperCase();
            if (kod.length() == 0) {
                editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                editKodKlienta.requestFocus();
                return;
            }
            // A BrakDanychException from the lookup becomes a field error. Any other exception is
            // shown as a short toast of its message.
            Klient klient = KlientDAO.get(kod);
            prepareForm(klient);

        } catch (BrakDanychException e) {
            editKodKlienta.setError(getResources().getString(R.string.no_client_found));
            editKodKlienta.requestFocus();
            return;
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    private void prepareForm(Klient klient) {
        // uzupełnij pierwszy poziom
        layoutDrugiKrok.setVisibility(View.VISIBLE);
        // Each selection of a real item stores it, starts an offer check, and rebuilds the company
        // spinner for that Pozyczka, so step three always offers companies for the current choice.
        spinnerSelectPozyczka.setAdapter(ClientArtefacts.getAdapterForSpinnerWithIconsForRenew(klient, this));
        spinnerSelectPozyczka.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                SpinnerItemData spinnerItemData = (SpinnerItemData )adapterView.getItemAtPosition(i);
                Pozyczka pozyczka = (Pozyczka)spinnerItemData.getObj();
                if (pozyczka.idPozyczka != "") {
                    pozyczkaOdnawiana = pozyczka;
                    sprawdzOferteDlaPozyczki(pozyczkaOdnawiana);
                    spinnerSelectFirma.setAdapter(AvailableCompany.getInstance().getAdapterForSpinner(getBaseContext(), R.layout.spinner_select_item, pozyczka));
                } else {
                    // nie wybrano pozycki do odnowienia co ontego nie masz do roboty na tej formatce
                    layoutTrzeciKrok.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // nie wybrano pozycki do odnowienia co ontego nie masz do roboty na tej formatce
                layoutTrzeciKrok.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends the Pozyczka guid and client code asynchronously. Steps three and four are hidden
     * until the response decides which step to show; the response handler picks step four when an
     * offer exists and step three when it does not.
     */
    protected void sprawdzOferteDlaPozyczki(Pozyczka pozyczka) {
        OfertaDlaPozyczkiOperation operation = new OfertaDlaPozyczkiOperation();
        operation.guidPozyczka = pozyczka.guid;
        operation.kodKlienta = pozyczka.kodKlienta;

        kreciolek.setVisibility(View.VISIBLE);
        layoutTrzeciKrok.setVisibility(View.GONE);
        layoutCzwartyKrok.setVisibility(View.GONE);

        CobradorApi2Client client = new CobradorApi2Client();
        client.getOfertaDlaPozyczka(operation, new ResponseHandler() {
            @Override
            public void handleException(ResponseInfo responseInfo) {
                // A transport failure only hides the progress bar, so both steps stay hidden until
                // the user selects again or taps the re-check button.
                kreciolek.setVisibility(View.GONE);
            }

            @Override
            public void handleResponse(ResponseInfo responseInfo) {
                try {
                    kreciolek.setVisibility(View.GONE);
                    // For a status other than 200, any code other than 500 becomes a generic error
                    // carrying the raw body. A 500 uses the first ErrorType description from
                    // ErrorResponse, or a fallback when the list is empty. Every exception here
                    // ends in showAlert, which closes the activity when acknowledged.
                    if (responseInfo.code != 200) {
                        if (responseInfo.code != 500) {
                            throw new Exception("CB:30105 Inny błąd: "+ responseInfo.response);
                        }
                        ErrorResponse errorResponse = ErrorResponse.convertJsonToErrorResponse(responseInfo.response);
                        if (errorResponse.error.size() > 0){
                            ErrorType errorType = errorResponse.error.get(0);
                            throw new Exception(errorType.description);
                        } else {
                            throw new Exception("CB:30104 Inny błąd: "+ responseInfo.response);
                        }
                    }
                    JSONObject json = new JSONObject(responseInfo.response);
                    // A 200 body without both keys may still carry an error array; the first
                    // entry's description becomes the alert text.
                    if (!json.has("guidPozyczkaOdnawiana") || !json.has("pozyczkaOferta")) {
                        if (json.has("error")) {
                            JSONArray errors = json.getJSONArray("error");
                            JSONObject errorItem = errors.getJSONObject(0);
                            throw new Exception(errorItem.getString("description"));
                        } else {
                            throw new Exception("CB:30103 Błąd struktury danych odpowiedzi");
                        }
                    }
                    // Guards against a late response: if the user picked item A, then item B
                    // before A's reply arrived, A's guid no longer matches pozyczkaOdnawiana and
                    // the reply is rejected with an alert.
                    if (!pozyczkaOdnawiana.guid.equals(json.getString("guidPozyczkaOdnawiana"))) {
                        throw new Exception("CB:30103 Błąd spójności danych, zmieniono pożyczkę do odnowienia?");
                    } else {
                        ofertaPozyczki = new Pozyczka();
                        // A null pozyczkaOferta means there is no offer yet; the user is told so
                        // and gets the offer-request form instead.
                        if (!json.isNull("pozyczkaOferta")){
                            ofertaPozyczki.updateFromJSON(json.getJSONObject("pozyczkaOferta"));
                            przygotujFormatkeDoOdnowienia();
                            sprawdzOferte.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(getBaseContext(), R.string.no_offer,Toast.LENGTH_LONG).show();
                            przygotujFormatkeDoOfertowania();
                        }
                    }
                } catch (Throwable e) {
                    showAlert(e.getMessage());
                }
            }
        });
    }

    private void przygotujFormatkeDoOfertowania() {
        // Once an offer preparation has been requested, sprawdzOferte is visible, so a re-check
        // that still finds no offer leaves step three closed instead of reopening the request
        // form.
        if (sprawdzOferte.getVisibility() == View.VISIBLE){
            return;
        }
        layoutTrzeciKrok.setVisibility(View.VISIBLE);
        layoutCzwartyKrok.setVisibility(View.GONE);
        editNumerUmowy.setText("");
        // Resets the company spinner to its first position, together with the cleared contract
        // number.
        spinnerSelectFirma.setSelection(0);
    }

    private void przygotujFormatkeDoOdnowienia() {
        // Shows only step four and copies the offer's contract number and Firma name into
        // read-only display fields.
        layoutTrzeciKrok.setVisibility(View.GONE);
        layoutCzwartyKrok.setVisibility(View.VISIBLE);
        editNumerUmowyOdnowienie.setText(ofertaPozyczki.numerUmowy);
        editNazwaFirmyOdnowienie.setText(ofertaPozyczki.getFirma().nazwa);
        // The suggested payment is kosztyOdnowienia when present; otherwise it falls back to
        // koszty.
        if (pozyczkaOdnawiana.kosztyOdnowienia == null) {
            editKwotaWplaty.setText(pozyczkaOdnawiana.koszty);
        } else {
            editKwotaWplaty.setText(pozyczkaOdnawiana.kosztyOdnowienia);
        }
    }

    public void onClickZlecPrzygotowanieOferty(View view) {
        // Taps within RETRY_OPERATION_TIMEOUT of the last accepted tap are dropped, even if that
        // tap failed validation, because the time is recorded before validation runs.
        if (SystemClock.elapsedRealtime() - mLastClickTime < RETRY_OPERATION_TIMEOUT) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        try {
            PrzygotowanieOfertyPozyczkiOperation operation = new PrzygotowanieOfertyPozyczkiOperation();
            // The Pozyczka comes from the SpinnerItemData wrapper, while the company spinner
            // yields Firma objects directly.
            operation.pozyczka = (Pozyczka) ((SpinnerItemData)spinnerSelectPozyczka.getSelectedItem()).getObj();
            operation.firma = (Firma) spinnerSelectFirma.getSelectedItem();
            operation.numerUmowyNowePozyczki = this.editNumerUmowy.getText().toString();
            if (isOperationOK(operation)) {
                // After the request is sent, step three is hidden and the re-check button appears;
                // the user taps it later to run sprawdzOferteDlaPozyczki again.
                prepareOffer(operation);
                layoutTrzeciKrok.setVisibility(View.GONE);
                showMeessage("Zlecono przygotowanie oferty pożyczki. Zwykle trwa to około 2 min. po tym czasie poproś klienta o akceptację umowy na tablecie");
                sprawdzOferte.setVisibility(View.VISIBLE);
            }
        }
        catch (Throwable e) {
            showAlert(e.getMessage());
            // Errors are also reported to telemetry under this tag before the alert, which
            // finishes the activity.
            Telemetry.telemetryException("OnlineMainActivity", e);
        }
    }

    /**
     * Checks run in order, and the first failure shows its message, focuses the related widget and
     * returns false; for example, a placeholder loan is reported before an empty contract number.
     */
    private boolean isOperationOK(PrzygotowanieOfertyPozyczkiOperation operation) {
        if (operation.isSended) {
            showAlert(this.getString(R.string.wplata_zarejestrowana));
            return false;
        }
        // The placeholder entry is recognized by matching the idPozyczka of Pozyczka.getDummmy().
        if (operation.pozyczka.idPozyczka.equals(Pozyczka.getDummmy().idPozyczka)) {
            showMeessage(getResources().getString(R.string.select_pozyczka));
            spinnerSelectPozyczka.requestFocus();
            return false;
        }
        // An empty idFirma means no real company is selected.
        if (operation.firma.idFirma.equals("")) {
            showMeessage(getResources().getString(R.string.company_not_selected));
            spinnerSelectFirma.requestFocus();
            return false;
        }
        if (operation.numerUmowyNowePozyczki.length() == 0) {
            editNumerUmowy.setError(getResources().getString(R.string.contract_number_invalid));
            editNumerUmowy.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Marks the operation as sent and hands it to the client without a response handler, so
     * success or failure is not seen here; OfflineDAO.synchonize runs right after.
     */
    private void prepareOffer(PrzygotowanieOfertyPozyczkiOperation operation) {
        operation.isSended = true;
        CobradorApi2Client client = new CobradorApi2Client();
        client.przygotujOdnowieniePozyczki(operation);
        OfflineDAO.synchonize();
    }

    public void onClickSprawdzCzyJestOfertaDlaPozyczki(View view) {
        // Until a Pozyczka has been chosen, the re-check only shows a prompt.
        if (pozyczkaOdnawiana != null) {
            sprawdzOferteDlaPozyczki(pozyczkaOdnawiana);
        } else {
            showMeessage(this.getString(R.string.select_loan_first));
        }
    }

    /**
     * Unlike showMeessage, confirming this dialog finishes the activity, so every error routed
     * here ends the screen.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                OdnowieniePozyczkiActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Informational dialog whose OK button only dismisses it, leaving the form as it was.
     */
    private void showMeessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", (dialog, id) -> {
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * Builds the renewal operation from the current offer and form values. It then validates the
     * operation, attaches receipts, registers it, and prints.
     */
    public void onClickOdnowPozyczkeOnline(View view) {
        try {
            OdnowieniePozyczkiOperation operation = new OdnowieniePozyczkiOperation();
            operation.isSended = isSended;
            operation.pozyczka = ofertaPozyczki;
            try {
                // Normalizes the typed amount through parse and format, so "50" becomes "50.0".
                // Empty or unparsable text becomes "-1.00", which isMoznaOdnowic rejects as not
                // positive.
                operation.kwotaWplaty = Double.toString(Double.parseDouble(editKwotaWplaty.getText().toString()));
            } catch (Throwable e) {
                operation.kwotaWplaty = "-1.00";
            }
            operation.splacona = splacona.isChecked();
            if (isMoznaOdnowic(operation)) {
                try {
                    Odnowienie odnowienie = new Odnowienie();
                    odnowienie.staraPozyczka = pozyczkaOdnawiana;
                    odnowienie.kwotaWplatyKosztow = operation.kwotaWplaty;
                    odnowienie.nowaPozyczka = operation.pozyczka;
                    OdnowieniePozyczki odnowieniePozyczki = new OdnowieniePozyczki(odnowienie);
                    // decorate runs before getParagon and getParagonWplaty, so both receipt texts
                    // can be stored on the operation before it is sent.
                    odnowieniePozyczki.decorate();
                    operation.paragonPrzeksiegowania = odnowieniePozyczki.getParagon();
                    operation.paragonWplaty = odnowieniePozyczki.getParagonWplaty().getParagon();

                    // Registration happens before printing, so a print failure still leaves the
                    // operation sent and isSended set; the error goes to telemetry and the alert.
                    registerOdnowienieOperation(operation);
                    odnowieniePozyczki.print(this);
                } catch (Throwable e) {
                    Telemetry.telemetryException("ReNewActivity",e);
                    showAlert(e.getMessage());
                }
            }
        } catch (Throwable e) {
            showAlert(e.getMessage());
        }
    }

    private void registerOdnowienieOperation(OdnowieniePozyczkiOperation operation) {
        // The chained assignment marks both the activity field and the operation, so later clicks
        // are refused by isMoznaOdnowic.
        isSended = operation.isSended = true;
        CobradorApi2Client client = new CobradorApi2Client();
        client.odnowPozyczke(operation);
        OfflineDAO.synchonize();
    }

    /**
     * Returns false after showing the relevant message, and true only when the operation is unsent
     * and the amount is above zero and within the allowed maximum.
     */
    protected Boolean isMoznaOdnowic(OdnowieniePozyczkiOperation operation) {
        // sprawdza podstawowe błędy
        Boolean result = false;
        if (operation.isSended) {
            showAlert(this.getString(R.string.operation_already_registered));
            return result;
        }
        try {
            // Rejects zero and negative amounts, including the "-1.00" marker for unparsable
            // input.
            if (0.0 >= Double.parseDouble(operation.kwotaWplaty)) {
                editKwotaWplaty.setError(getResources().getString(R.string.cashin_amount_incorrect));
                editKwotaWplaty.requestFocus();
                return result;
            }
            double maxKoszty;
            try {
                // The maximum comes from maksymalneKosztyOdnowienia. If that fails to parse, or is
                // null, the code falls back to koszty; a null koszty then raises
                // NullPointerException, which passes the outer NumberFormatException catch and
                // reaches the caller's alert.
                maxKoszty = Double.parseDouble(pozyczkaOdnawiana.maksymalneKosztyOdnowienia);
            } catch (Exception e) {
                //po staremu
                maxKoszty = Double.parseDouble(pozyczkaOdnawiana.koszty);
            }
            // For example, with a maximum of 120.00, an amount of 150.0 is rejected as too much,
            // while 120.0 passes.
            if (Double.parseDouble(operation.kwotaWplaty) > maxKoszty) {
                editKwotaWplaty.setError(getResources().getString(R.string.cashin_amount_toomuch));
                editKwotaWplaty.requestFocus();
                return result;
            }
        } catch (NumberFormatException e) {
            // Reached when the fallback koszty text itself does not parse; the same
            // incorrect-amount error is shown on the amount field.
            editKwotaWplaty.setError(getResources().getString(R.string.cashin_amount_incorrect));
            editKwotaWplaty.requestFocus();
            return result;
        }
        return true;
    }
}
