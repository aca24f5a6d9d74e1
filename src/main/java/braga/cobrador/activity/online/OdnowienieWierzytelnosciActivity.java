/*
 * Runs an online renewal flow for a client's debt as a series of form steps shown and hidden in
 * turn. A client code loads the client through KlientDAO and fills a spinner of debts. Picking a
 * debt asks the server for an offer. If there is one, step four shows the offer and a payment
 * amount. If not, step three lets the user order an offer and later re-check it. Confirming
 * renewal validates the amount, builds receipts with WykupWierzytelnosci, sends the operation,
 * syncs OfflineDAO and prints. The selected debt, the offer and the sent flag are fields shared by
 * the callbacks.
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
import braga.cobrador.model.OdnowienieWierzytelnosciOperation;
import braga.cobrador.model.OfertaDlaWierzytelnociOperation;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.PrzygotowanieOfertyPozyczkiOperation;
import braga.cobrador.model.Wierzytelnosc;
import braga.cobrador.model.WierzytelnoscToPozyczka;
import braga.cobrador.print.WykupWierzytelnosci;
import braga.cobrador.store.AvailableCompany;
import braga.cobrador.store.ClientArtefacts;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.SpinnerItemData;

import org.json.JSONArray;
import org.json.JSONObject;

public class OdnowienieWierzytelnosciActivity extends AppCompatActivity {
    EditText editKodKlienta;
    LinearLayout layoutDrugiKrok;
    LinearLayout layoutTrzeciKrok;
    LinearLayout layoutCzwartyKrok;
    Spinner spinnerSelectWierzytelnosc;
    Spinner spinnerSelectFirma;
    EditText editNumerUmowy;
    ProgressBar kreciolek;
    /**
     * Debt chosen in the first spinner. The selection listener sets it, and the offer check, the
     * step four filling and the amount limits read it. initWidgets resets it to null on each
     * resume.
     */
    Wierzytelnosc wierzytelnoscOdnawiana;
    /**
     * Offer parsed from the server's "pozyczkaOferta". It becomes the pozyczka of the renewal
     * operation and stays null until an offer response arrives.
     */
    Pozyczka ofertaPozyczki;
    EditText editNazwaFirmyOdnowienie;
    EditText editNumerUmowyOdnowienie;
    EditText editKwotaWplaty;
    Button sprawdzOferty;
    Switch splacona;
    /**
     * Time from SystemClock.elapsedRealtime of the last accepted offer-order click. It starts at
     * 0, so the first click passes once the device has been up more than three seconds.
     */
    private long mLastClickTime = 0;
    /**
     * Set once a renewal is registered. initWidgets does not reset it, so for the life of this
     * activity instance any further renewal is refused by isMoznaOdnowic.
     */
    private boolean isSended = false;
    /**
     * Window in milliseconds during which repeated offer-order clicks are ignored.
     */
    public static final int RETRY_OPERATION_TIMEOUT = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only inflates the layout; view lookup and state reset happen in onResume.
        setContentView(R.layout.activity_odnowienie_wierzytelnosci_online);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen hides steps two to four, the progress
        // bar and the check button, and clears the selected debt and offer.
        initWidgets();
        editKodKlienta.requestFocus();
    }

    private void initWidgets() {
        editKodKlienta = findViewById(R.id.odnowienie_wierzytelnosci_online_edit_client_code);
        // The AllCaps filter upper-cases typed text; the search upper-cases again when it reads
        // the field.
        editKodKlienta.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        layoutDrugiKrok = findViewById(R.id.odnowienie_wierzytelnosci_online_krok_drugi);
        layoutDrugiKrok.setVisibility(View.GONE);

        layoutTrzeciKrok = findViewById(R.id.odnowienie_wierzytelnosci_online_krok_trzeci);
        layoutTrzeciKrok.setVisibility(View.GONE);

        layoutCzwartyKrok = findViewById(R.id.odnowienie_wierzytelnosci_online_krok_czwarty);
        layoutCzwartyKrok.setVisibility(View.GONE);

        spinnerSelectWierzytelnosc = findViewById(R.id.odnowienie_wierzytelnosci_online_spinner_select_wierzytelnosc);
        spinnerSelectFirma = findViewById(R.id.odnowienie_wierzytelnosci_online_spinner_select_company);
        editNumerUmowy = findViewById(R.id.odnowienie_wierzytelnosci_online_edit_numer_umowy);


        kreciolek = findViewById(R.id.odnowienie_wierzytelnosci_online_kreciolek);
        kreciolek.setVisibility(View.GONE);

        editNazwaFirmyOdnowienie = findViewById(R.id.odnowienie_wierzytelnosci_online_nazwa_firmy_oferty_zaakceptowanej);
        editNumerUmowyOdnowienie = findViewById(R.id.odnowienie_wierzytelnosci_online_edit_numer_umowy_zaakceptowanej);
        editKwotaWplaty = findViewById(R.id.odnowienie_wierzytelnosci_online_kwota_wplaty);

        splacona = findViewById(R.id.odnowienie_wierzytelnosci_online_splacona);

        sprawdzOferty = findViewById(R.id.odnowienie_wierzytelnosci_online_sprawdz_oferty);
        sprawdzOferty.setVisibility(View.GONE);

        wierzytelnoscOdnawiana = null;
        ofertaPozyczki = null;
    }

    public void onClickSearchKlientForOdnowienieOnLine(View view) {
        // Nothing happens when ConditionsChecker.checkBase returns false.
        if (ConditionsChecker.checkBase(this, this)) {
            try {
                String clientCode = editKodKlienta.getText().toString().toUpperCase();
                if (clientCode.length() != 0) {
                    // A lookup that throws BrakDanychException ends in the no-client error below
                    // instead of a toast.
                    prepareForm(KlientDAO.get(clientCode));
                } else {
                    editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                    editKodKlienta.requestFocus();
                }
            } catch (BrakDanychException exc) {
                editKodKlienta.setError(getResources().getString(R.string.no_client_found));
                editKodKlienta.requestFocus();
            } catch (Exception exc) {
                Toast.makeText(getBaseContext(), exc.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void prepareForm(Klient klient) {
        layoutDrugiKrok.setVisibility(View.VISIBLE);
        // Each spinner item is a SpinnerItemData wrapping a Wierzytelnosc; the listener below
        // casts it back.
        spinnerSelectWierzytelnosc.setAdapter(ClientArtefacts.getAdapterForSpinnerWierzytelnosci(klient, this));
        // after selecting a loan, fill the companies and check for an offer
        spinnerSelectWierzytelnosc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SpinnerItemData data = (SpinnerItemData) parent.getSelectedItem();
                wierzytelnoscOdnawiana = (Wierzytelnosc) data.getObj();
                // When this check fails, step three is hidden and no offer is requested.
                if (wierzytelnoscOdnawiana.idWierzytelnosc != "") {
                    // Companies are loaded before the offer check, so the spinner is ready if the
                    // server reports no offer and step three appears.
                    spinnerSelectFirma.setAdapter(AvailableCompany
                            .getInstance()
                            .getAdapterForSpinner(getBaseContext(), R.layout.spinner_select_item, wierzytelnoscOdnawiana.getPozyczka()));
                    // Fires on every selection, including the one the spinner makes after
                    // setAdapter, so loading the client already sends one offer request.
                    sprawdzOferteDlaWierzytelnosci(wierzytelnoscOdnawiana);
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

    /**
     * Sends the debt's guid and client code, shows the progress bar and hides step three while
     * waiting. A 200 response with both keys gives either an offer or no offer. A 200 response
     * with an "error" array uses the first description, and a 500 response uses the first
     * ErrorResponse entry. Any other code, and every thrown failure, ends in showAlert, which
     * closes the activity.
     */
    protected void sprawdzOferteDlaWierzytelnosci(Wierzytelnosc wierzytelnosc) {
        OfertaDlaWierzytelnociOperation operation = new OfertaDlaWierzytelnociOperation();
        operation.guidWierzytelnosci = wierzytelnosc.guid;
        operation.kodKlienta = wierzytelnosc.kodKlienta;

        kreciolek.setVisibility(View.VISIBLE);
        layoutTrzeciKrok.setVisibility(View.GONE);

        CobradorApi2Client client = new CobradorApi2Client();

        client.getOfertaDlaWierzytelnosci(operation, new ResponseHandler() {
            @Override
            public void handleResponse(ResponseInfo responseInfo) {
                try {
                    // Hidden first so the bar disappears on every outcome, including the thrown
                    // ones.
                    kreciolek.setVisibility(View.GONE);
                    if (responseInfo.code == 200) {
                        JSONObject json = new JSONObject(responseInfo.response);
                        if (json.has("guidWierzytelnoscOdnawiana") && json.has("pozyczkaOferta")) {
                            // the selected loan must still be the one the offer was requested for
                            if (wierzytelnoscOdnawiana.guid.equals(json.getString("guidWierzytelnoscOdnawiana"))) {
                                // Replaced even when the offer is JSON null, so after a no-offer
                                // reply the field holds an empty Pozyczka, not null.
                                ofertaPozyczki = new Pozyczka();
                                if (json.isNull("pozyczkaOferta") == false) {
                                    ofertaPozyczki.updateFromJSON(json.getJSONObject("pozyczkaOferta"));
                                    przygotujFormatkeDoOdnowienia();    // mamy juz oferte, zaakceptuj i moz sie odnawiac
                                    // An offer exists, so the manual re-check button is no longer
                                    // needed.
                                    sprawdzOferty.setVisibility(View.GONE);
                                } else {
                                    // jestesmy po sprawdzeniu oferty, ale nie ma oferty
                                    Toast.makeText(getBaseContext(), R.string.no_offer, Toast.LENGTH_LONG).show();

                                    // Step three is only reopened if no offer order is pending;
                                    // see the guard in przygotujFormatkeDoOfertowania.
                                    przygotujFormatkeDoOfertowania();
                                }
                            } else {
                                // Reached when the user switched debts while the request was in
                                // flight and the reply is for the earlier one.
                                throw new Exception("CB:30201 Błąd spójności danych, zmieniono wierzytelność do odnowienia?");
                            }
                        } else if (json.has("error")) {
                            JSONArray errors = json.getJSONArray("error");
                            // Only the first error is shown; an empty array throws JSONException,
                            // which the catch below also turns into an alert.
                            JSONObject error = errors.getJSONObject(0);
                            throw new Exception(error.getString("description"));
                        } else {
                            throw new Exception("CB:30202 Błąd struktury danych odpowiedzi");
                        }
                    } else if (responseInfo.code == 500) {
                        ErrorResponse response = ErrorResponse.convertJsonToErrorResponse(responseInfo.response);
                        if (response.error.size() > 0) {

                            ErrorType error1 = response.error.get(0);
                            throw new Exception(error1.description);
                        } else {
                            throw new Exception("CB:30203 Inny błąd: " + responseInfo.response);
                        }
                    } else {
                        throw new Exception("CB:30204 Inny błąd: " + responseInfo.response);
                    }
                } catch (Throwable t) {
                    showAlert(t.getMessage());
                }
            }

            @Override
            public void handleException(ResponseInfo responseInfo) {
                // Transport-level failure; the response text becomes the alert message, and the
                // bar is hidden afterwards.
                showAlert(responseInfo.response);
                kreciolek.setVisibility(View.GONE);
            }
        });
    }

    private void przygotujFormatkeDoOfertowania() {
        // The check button is visible only after an offer was ordered, so in that state a no-offer
        // reply leaves step three hidden and shows just the toast.
        if (sprawdzOferty.getVisibility() != View.VISIBLE) {
            layoutTrzeciKrok.setVisibility(View.VISIBLE);
            layoutCzwartyKrok.setVisibility(View.GONE);
            editNumerUmowy.setText("");
            // Clears the contract number and puts the company spinner back to position 0 for a
            // fresh entry.
            spinnerSelectFirma.setSelection(0);
        }
    }

    private void przygotujFormatkeDoOdnowienia() {
        layoutTrzeciKrok.setVisibility(View.GONE);
        layoutCzwartyKrok.setVisibility(View.VISIBLE);
        editNumerUmowyOdnowienie.setText(ofertaPozyczki.numerUmowy);
        editNazwaFirmyOdnowienie.setText(ofertaPozyczki.getFirma().nazwa);
        // The amount is prefilled with the debt's renewal cost; isMoznaOdnowic later bounds
        // whatever the user types.
        editKwotaWplaty.setText(wierzytelnoscOdnawiana.kosztyOdnowienia);
    }

    public void onClickZlecPrzygotowanieOferty(View view) {

        // Preventing multiple clicks, using threshold of 3 seconds
        if (SystemClock.elapsedRealtime() - mLastClickTime < RETRY_OPERATION_TIMEOUT) {
            return;
        }
        // Stamped before validation, so a rejected click also blocks the next three seconds.
        // Example: a click at 10,000 ms fails, and a corrected click at 11,500 ms is ignored
        // because 1,500 < 3000.
        mLastClickTime = SystemClock.elapsedRealtime();
        try {
            PrzygotowanieOfertyPozyczkiOperation operation = new PrzygotowanieOfertyPozyczkiOperation();
            // Reads the spinner's current item directly rather than wierzytelnoscOdnawiana.
            operation.wierzytelnosc = (Wierzytelnosc) ((SpinnerItemData) spinnerSelectWierzytelnosc.getSelectedItem()).getObj();
            operation.firma = (Firma) spinnerSelectFirma.getSelectedItem();
            operation.numerUmowyNowePozyczki = editNumerUmowy.getText().toString();
            // Checks run in order: already sent, placeholder debt, placeholder company, empty
            // contract number. The first failure shows its message and stops.
            if (isOperationOK(operation)) {
                // Once the order is sent, step three is hidden, an info dialog is shown and the
                // check button is revealed. The visible button then also stops
                // przygotujFormatkeDoOfertowania from reopening step three.
                prepareOffer(operation);
                layoutTrzeciKrok.setVisibility(View.GONE);
                showMeessage("Zlecono przygotowanie oferty pożyczki. Zwykle trwa to około 2 min. po tym czasie poproś klienta o akceptację umowy na tablecie");
                sprawdzOferty.setVisibility(View.VISIBLE);
            }
        } catch (Throwable t) {
            showAlert(t.getMessage());
            Telemetry.telemetryException("OnlineMainActivity", t);
        }
    }

    private boolean isOperationOK(PrzygotowanieOfertyPozyczkiOperation operation) {
        if (operation.isSended) {
            showAlert(getString(R.string.wplata_zarejestrowana));
            return false;
        } else if (operation.wierzytelnosc.idWierzytelnosc.equals(Wierzytelnosc.getDummmy().idWierzytelnosc)) {
            showMeessage(getResources().getString(R.string.select_pozyczka));
            spinnerSelectWierzytelnosc.requestFocus();
            return false;
        } else if (operation.firma.idFirma.equals(Firma.getDummy().idFirma)) {
            showMeessage(getResources().getString(R.string.company_not_selected));
            spinnerSelectFirma.requestFocus();
            return false;
        } else if (operation.numerUmowyNowePozyczki.length() == 0) {
            editNumerUmowy.setError(getResources().getString(R.string.contract_number_invalid));
            editNumerUmowy.requestFocus();
            return false;
        }
        return true;
    }

    private void prepareOffer(PrzygotowanieOfertyPozyczkiOperation operation) {
        // Flagged before being handed to the client. No response handler is passed, so the outcome
        // is only seen later through the offer check.
        operation.isSended = true;
        CobradorApi2Client client = new CobradorApi2Client();
        client.przygotujOdnowienieWierzytelnosci(operation);
        OfflineDAO.synchonize();
    }

    public void onClickSprawdzCzyJestOfertaDlaPozyczki(View view) {
        // Null until a debt has been selected since the last resume.
        if (wierzytelnoscOdnawiana != null) {
            sprawdzOferteDlaWierzytelnosci(wierzytelnoscOdnawiana);
        } else {
            showMeessage(getString(R.string.select_loan_first));
        }
    }

    /**
     * Error dialog whose OK button also finishes the activity, so every error shown this way ends
     * the flow and the user starts again from the client code.
     */
    private void showAlert(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(msg);
        builder.setIcon(R.drawable.ic_error_red_24dp);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });

        AlertDialog alert1 = builder.create();
        alert1.show();
    }

    /**
     * Same dialog look as showAlert, but OK only dismisses it and the form stays open.
     */
    private void showMeessage(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(msg);
        builder.setIcon(R.drawable.ic_error_red_24dp);

        builder.setPositiveButton("OK", (dialog, id) -> {
            dialog.cancel();
        });

        AlertDialog alert1 = builder.create();
        alert1.show();
    }

    public void onClickOdnowWierzytelnoscOnline(View view) {
        try {
            OdnowienieWierzytelnosciOperation operation = new OdnowienieWierzytelnosciOperation();
            // Copies the activity flag so a second renewal attempt in this instance is refused.
            operation.isSended = isSended;
            operation.pozyczka = ofertaPozyczki;
            try {
                // Parsing and re-formatting normalizes the text, e.g. "50" becomes "50.0". Empty
                // or unparsable input becomes "-1.00", which fails the positive-amount check.
                operation.kwotaWplaty = Double.toString(Double.parseDouble(editKwotaWplaty.getText().toString()));
            } catch (Throwable exc) {
                operation.kwotaWplaty = "-1.00";
            }
            operation.splacona = splacona.isChecked();
            if (isMoznaOdnowic(operation)) {
                try {
                    WierzytelnoscToPozyczka paragonOperation = new WierzytelnoscToPozyczka();
                    // Receipt input comes from the selected debt, the offer's contract and
                    // company, and the normalized amount.
                    paragonOperation.idWierzytelnosc = wierzytelnoscOdnawiana.idWierzytelnosc;
                    paragonOperation.numerUmowy = operation.pozyczka.numerUmowy;
                    paragonOperation.idFirma = operation.pozyczka.idFirma;
                    paragonOperation.wplata = operation.kwotaWplaty;
                    WykupWierzytelnosci paragon = new WykupWierzytelnosci(paragonOperation);
                    paragon.decorate();
                    // Both receipts are read only after decorate() and are attached to the
                    // operation before it is sent.
                    operation.paragonPrzeksiegowania = paragon.getParagon();
                    operation.paragonWplaty = paragon.getParagonWplaty().getParagon();
                    // Registered before printing, so a print failure comes after the operation is
                    // sent and isSended is set; the alert then closes the activity.
                    registerOdnowienieOperation(operation);
                    paragon.print(this);
                } catch (Throwable t) {
                    Telemetry.telemetryException("OdnWierzOnline", t);
                    showAlert(t.getMessage());
                }
            }
        } catch (Throwable t) {
            showAlert(t.getMessage());
        }

    }

    private void registerOdnowienieOperation(OdnowienieWierzytelnosciOperation operation) {
        // The chained assignment sets both the operation flag and the activity flag.
        isSended = operation.isSended = true;
        CobradorApi2Client client = new CobradorApi2Client();
        client.odnowWierzytelnosc(operation);
        OfflineDAO.synchonize();
    }

    /**
     * Rejects a repeated send, then a non-positive amount, then an amount above the limit. The
     * limit is maksymalneKosztyOdnowienia when it is positive, otherwise kosztyOdnowienia.
     * Example: with a maximum of "0" and costs of "120.00", an entry of 150 is rejected and 100
     * passes; with a maximum of "200", 150 passes.
     */
    protected Boolean isMoznaOdnowic(OdnowienieWierzytelnosciOperation operation) {

        if (operation.isSended) {
            showAlert(getString(R.string.operation_already_registered));
            return false;
        }

        try {
            if (0.0 >= Double.parseDouble(operation.kwotaWplaty)) {
                editKwotaWplaty.setError(getResources().getString(R.string.cashin_amount_incorrect));
                editKwotaWplaty.requestFocus();
                return false;
            } else {
                if (Double.parseDouble(wierzytelnoscOdnawiana.maksymalneKosztyOdnowienia) > 0.0) {
                    if (Double.parseDouble(operation.kwotaWplaty) > Double.parseDouble(wierzytelnoscOdnawiana.maksymalneKosztyOdnowienia)) {
                        editKwotaWplaty.setError(getResources().getString(R.string.cashin_amount_too_much));
                        editKwotaWplaty.requestFocus();
                        return false;
                    }
                } else {
                    if (Double.parseDouble(operation.kwotaWplaty) > Double.parseDouble(wierzytelnoscOdnawiana.kosztyOdnowienia)) {
                        editKwotaWplaty.setError(getResources().getString(R.string.cashin_amount_too_much));
                        editKwotaWplaty.requestFocus();
                        return false;
                    }
                }
            }
        } catch (NumberFormatException nfExc) {
            editKwotaWplaty.setError(getResources().getString(R.string.cashin_amount_incorrect));
            editKwotaWplaty.requestFocus();
            return false;
        }
        return true;
    }
}
