/*
 * Takes a client's cash payment for a transfer service in two steps. The client-code search loads
 * the client, may first open KlientInformacjeKontaktowe, and reveals the amount fields. Sending
 * follows one of two paths chosen by the "WPLATY_NA_MIP_NA_MOBILU" setting: a WplataNaUsluge with
 * a fixed product sent through CobradorApiClient, or a CashTransferRequest with a chosen product
 * and company sent through CobradorApi2Client and saved through PrzekazDAO. Each path validates,
 * may detour to AmlWplataActivity, then builds, registers and prints a receipt. The isSended and
 * amlTresc fields carry state across clicks and across that AML round trip.
 */
package braga.cobrador.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;
import braga.cobrador.comm.CobradorApi2Client;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.PrzekazDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.AmlInfoType;
import braga.cobrador.model.CashTransferRequest;
import braga.cobrador.model.Firma;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Produkt;
import braga.cobrador.model.Przekaz;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.WplataNaUsluge;
import braga.cobrador.print.PotwierdzenieCashTransfer;
import braga.cobrador.print.PotwierdzenieWplatyNaMip;
import braga.cobrador.store.AvailableCompany;
import braga.cobrador.store.ProductSelector;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.Utils;

public class MipUslugaActivity extends AppCompatActivity {

    EditText editKodKlienta;
    LinearLayout wyborProduktuBox;
    private Spinner wyborFirmy;
    private Spinner wyborProduktu;
    LinearLayout layoutDrugiKrok;
    EditText editKwotaOplaty;
    EditText editKwotaPrzekazu;

    /**
     * Elapsed-realtime stamp of the last accepted send click, used to ignore repeat clicks within
     * 3000 ms.
     */
    private long mLastClickTime = 0;
    /**
     * AML text returned by AmlWplataActivity.
     */
    private String amlTresc = null;
    /**
     * Set true once an operation is registered; both validators reject a request copied from it,
     * so every later send on this instance is refused.
     */
    private boolean isSended = false;
    /**
     * Set by prepareForm; both send paths read its kod, so sending needs a successful search
     * first.
     */
    Klient klient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mip_usluga);
        this.initWidgets();
    }

    protected void initWidgets() {
        this.editKodKlienta = findViewById(R.id.cashin_mip_edit_client_code);
        // Upper-cases typed input; the search also upper-cases the text before lookup.
        this.editKodKlienta.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        this.layoutDrugiKrok = findViewById(R.id.cashin_mip_layout_second_step);
        // The amount step stays hidden until a client search succeeds.
        this.layoutDrugiKrok.setVisibility(View.GONE);

        this.editKwotaOplaty = findViewById(R.id.cashin_mip_edit_kwota_oplaty);
        this.editKwotaPrzekazu = findViewById(R.id.cashin_mip_edit_kwota_przekazu);

        this.wyborProduktuBox = findViewById(R.id.cashin_mip_select_product_block);
        this.wyborProduktu = findViewById(R.id.cashin_mip_select_product);
        this.wyborFirmy = findViewById(R.id.cashin_mip_select_firma_adresat);

        if(UstawienieDAO.get("WPLATY_NA_MIP_NA_MOBILU").wartosc.equals("true")) {
            this.wyborProduktuBox.setVisibility(View.VISIBLE);
        } else {
            this.wyborProduktuBox.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        this.editKodKlienta.requestFocus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Request 1 is the contact-confirmation screen, where cancelling aborts the whole payment.
        // Request 2 is the AML screen.
        switch(requestCode) {
            case 1:
                switch(resultCode) {
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(getBaseContext(), "Nie można kontynuować", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
                break;
            case 2:
                switch(resultCode) {
                    case Activity.RESULT_OK:
                        Bundle returnedBundle = returnedIntent.getExtras();
                        // The AML text is only stored here; the payment goes out on the user's
                        // next send click, which copies it into the request.
                        this.amlTresc = returnedBundle.getString("tresc");
                        break;
                }
                break;
        }
    }

    public void onClickSearchKlient(View view) {
        // Searching runs only when ConditionsChecker.checkBase passes.
        if(ConditionsChecker.checkBase(this, this)) {
            try {
                String kodKlienta = this.editKodKlienta.getText().toString().toUpperCase();
                if(kodKlienta.length() != 0) {
                    Klient k = KlientDAO.get(kodKlienta);
                    if(UstawienieDAO.get("POTWIERDZANIE_DANYCH_KONTAKTOWYCH_KLIENTA").wartosc.equals("true") && k.czyWymaganaWeryfikacjaDanychKontaktowych()) {
                        // Potwierdzanie danych kontaktowych klienta
                        Intent intent = new Intent(this, KlientInformacjeKontaktowe.class);
                        Bundle b = new Bundle();
                        b.putString(KlientInformacjeKontaktowe.PARAM_NAME, k.kod);
                        intent.putExtras(b);
                        // startActivityForResult returns at once, so prepareForm still runs and
                        // the form is ready behind the confirmation screen. A cancelled result
                        // later closes this activity.
                        startActivityForResult(intent, 1);
                    }
                    this.prepareForm(k);
                } else {
                    this.editKodKlienta.setError(this.getResources().getString(R.string.no_client_code));
                    this.editKodKlienta.requestFocus();
                }
            } catch(BrakDanychException bde) {
                this.editKodKlienta.setError(this.getResources().getString(R.string.no_client_found));
                this.editKodKlienta.requestFocus();
            } catch(Exception e) {
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Product and company spinners are filled only on the transfer path. The fee field is then
     * kept at the selected product's maximum fee for the typed amount.
     */
    private void prepareForm(Klient klient) {
        this.layoutDrugiKrok.setVisibility(View.VISIBLE);
        this.klient = klient;
        if(UstawienieDAO.get("WPLATY_NA_MIP_NA_MOBILU").wartosc.equals("true")) {
            this.wyborProduktu.setAdapter(ProductSelector.getInstance().getAdapterForSpinnerForWplata(getBaseContext(), R.layout.spinner_select_item));
            this.wyborFirmy.setAdapter(AvailableCompany.getInstance().getAdapterForSpinnerForWplata(getBaseContext(), R.layout.spinner_select_item));
            this.editKwotaPrzekazu.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // For example, typing "100" asks the selected Produkt for
                        // getMaksymalnaOplata(100.0) and writes the formatted result into the fee
                        // field. Empty or comma-decimal text throws NumberFormatException, which
                        // is only printed, so the fee stays unchanged.
                        Double kwotaPrzekazu = Double.parseDouble(editable.toString());
                        Double kwotaOplaty = ((Produkt) wyborProduktu.getSelectedItem()).getMaksymalnaOplata(kwotaPrzekazu);
                        editKwotaOplaty.setText(Utils.formatMoney(kwotaOplaty));
                    } catch(Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
            this.wyborProduktuBox.setVisibility(View.VISIBLE);
        } else {
            this.wyborProduktuBox.setVisibility(View.GONE);
        }
    }

    public void onClickSendMip(View view) {
        // Debounce: with an accepted click at 10000 ms, one at 12500 ms is ignored (2500 < 3000),
        // while one at 13000 ms is accepted.
        if(SystemClock.elapsedRealtime() - mLastClickTime < 3000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        try {
            if(!UstawienieDAO.get("WPLATY_NA_MIP_NA_MOBILU").wartosc.equals("true")) {
                WplataNaUsluge wplata = new WplataNaUsluge();
                wplata.isSended = this.isSended;
                wplata.aml = new AmlInfoType();
                wplata.aml.rodzaj = "WPLATA";
                wplata.aml.dataOperacji = Utils.now();
                wplata.aml.tresc = this.amlTresc;
                // Cleared as soon as it is copied, so the AML text serves a single attempt. If
                // validation then fails, the AML screen must be filled again.
                this.amlTresc = null;
                wplata.kodKlienta = this.klient.kod;
                // Commas become dots so Polish-style input parses: "12,50" becomes "12.50".
                wplata.kwotaWplaty = this.editKwotaOplaty.getText().toString().replace(",", ".");
                wplata.kwotaPrzekazu = this.editKwotaPrzekazu.getText().toString().replace(",", ".");
                wplata.idProdukt = Produkt.PRZEKAZ_EKSPRES.toString();
                if(this.isOperacjaOK(wplata)) {
                    // AML
                    if (UstawienieDAO.get("AML").wartosc.equals("true")) {
                        // The threshold applies to the transfer amount, not the fee. At 4000 or
                        // more, with no AML text yet, the AML screen opens and this click ends
                        // without sending.
                        if (Double.parseDouble(wplata.kwotaPrzekazu) >= 4000 && wplata.aml.tresc == null) {
                            Intent intent = new Intent(this, AmlWplataActivity.class);
                            startActivityForResult(intent, 2);
                            return;
                        }
                    }
                    // Send and Print
                    try {
                        // The receipt is built before registration so its text travels inside the
                        // request. Registration sets isSended before printing, so a print failure
                        // still blocks a second send.
                        PotwierdzenieWplatyNaMip paragon = new PotwierdzenieWplatyNaMip(wplata);
                        paragon.decorate();
                        wplata.paragon = paragon.getParagon();
                        this.registerOperation(wplata);
                        paragon.print(this);
                    } catch (Throwable e) {
                        // The alert from showAlert closes the activity when OK is pressed.
                        Telemetry.telemetryException("MipActivity", e);
                        this.showAlert(e.getMessage());
                    }
                }
            } else {

                CashTransferRequest request = new CashTransferRequest();
                request.isSended = this.isSended;
                request.aml = new AmlInfoType();
                request.aml.rodzaj = "WPLATA";
                request.aml.dataOperacji = Utils.now();
                request.aml.tresc = this.amlTresc;
                this.amlTresc = null;
                request.kodKlientaFrom = this.klient.kod;
                // The company id is parsed from the selected Firma's idFirma string.
                request.idFirmaTo = Integer.parseInt(((Firma)this.wyborFirmy.getSelectedItem()).idFirma);
                request.oplata = Double.parseDouble(this.editKwotaOplaty.getText().toString().replace(",", "."));
                request.kwota = Double.parseDouble(this.editKwotaPrzekazu.getText().toString().replace(",", "."));
                request.idProdukt = ((Produkt)this.wyborProduktu.getSelectedItem()).idProdukt;
                request.data = Utils.currentData();
                request.numer = Przekaz.getNextPrzekazNumer();

                // The AML detour follows the same rule as the fixed-product path, but compares the
                // request's numeric kwota.
                if(this.isOperacjaCashTransferOK(request)) {

                    // AML
                    if (UstawienieDAO.get("AML").wartosc.equals("true")) {
                        if (request.kwota >= 4000 && request.aml.tresc == null) {
                            Intent intent = new Intent(this, AmlWplataActivity.class);
                            startActivityForResult(intent, 2);
                            return;
                        }
                    }

                    try {
                        PotwierdzenieCashTransfer potwierdzenie = new PotwierdzenieCashTransfer(request);
                        potwierdzenie.decorate();
                        request.paragon = potwierdzenie.getParagon();

                        // Wysylka do WEB
                        this.registerOperationCashTransfer(request);

                        // Zapis w bazie danych
                        try {
                            // A failed local save is only printed, so printing still goes ahead
                            // after the transfer has been sent.
                            PrzekazDAO.save(request);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        potwierdzenie.print(this);
                    } catch (Throwable e) {
                        Telemetry.telemetryException("MipActivity", e);
                        this.showAlert(e.getMessage());
                    }
                }
            }
        } catch(Throwable e) {
            // Catches parse and lookup failures from building either request, such as an
            // unparseable amount, and shows an alert that closes the activity.
            this.showAlert(e.getMessage());
        }
    }

    /**
     * Checks run in order and the first failure shows a dismiss-only dialog, leaving the form open
     * for correction. For example, a fee above getMaksymalnaOplata(kwota) for the chosen product
     * is rejected. The last check lets Uzytkownik refuse the transfer by throwing an exception,
     * whose message is shown.
     */
    private boolean isOperacjaCashTransferOK(CashTransferRequest request) {
        if(!Uzytkownik.isLogIn()) {
            this.showMeessage(this.getResources().getString(R.string.not_logged_in));
            return false;
        } else if(request.isSended) {
            this.showMeessage(this.getResources().getString(R.string.operacja_zarejestowana));
            return false;
        } else if(request.kwota <= 0) {
            this.showMeessage(this.getResources().getString(R.string.bledna_kwota_przekazu));
            this.findViewById(R.id.cashin_mip_edit_kwota_przekazu).requestFocus();
            return false;
        } else if(request.oplata <= 0) {
            this.showMeessage(this.getResources().getString(R.string.bledna_kwota_oplaty));
            this.findViewById(R.id.cashin_mip_edit_kwota_oplaty).requestFocus();
            return false;
        } else if(request.oplata > request.getProdukt().getMaksymalnaOplata(request.kwota)) {
            this.showMeessage(this.getResources().getString(R.string.zbyt_wysoka_kwota_oplaty));
            this.findViewById(R.id.cashin_mip_edit_kwota_oplaty).requestFocus();
            return false;
        } else if(request.idFirmaTo == null) {
            this.showMeessage(this.getResources().getString(R.string.wybierz_firme_adresata));
            this.findViewById(R.id.cashin_mip_select_firma_adresat).requestFocus();
            return false;
        } else {
            try {
                Uzytkownik.czyMozeZarejestrowacPrzekaz(request);
            } catch (Exception e) {
                this.showMeessage(e.getMessage());
                return false;
            }
        }
        return true;
    }

    private void registerOperation(WplataNaUsluge wplata) {
        // Both the activity flag and the payment's own flag are set before the API call, so the
        // duplicate checks hold even if the call fails.
        this.isSended = wplata.isSended = true;
        CobradorApiClient apiClient = new CobradorApiClient();
        apiClient.wplataNaUsluge(wplata);
    }

    private void registerOperationCashTransfer(CashTransferRequest request) {
        this.isSended = request.isSended = true;
        CobradorApi2Client apiClient = new CobradorApi2Client();
        apiClient.registerCashTransfer(request);
    }

    /**
     * Login and duplicate failures use showAlert, which closes the activity. Amount failures mark
     * the offending field instead. Empty or non-numeric text raises NumberFormatException and is
     * treated like a non-positive amount.
     */
    protected Boolean isOperacjaOK(WplataNaUsluge wplata) {
        if(!Uzytkownik.isLogIn()) {
            this.showAlert(this.getResources().getString(R.string.not_logged_in));
            return false;
        }
        else if(wplata.isSended) {
            this.showAlert("Wpłata została już zarejestrowana w systemie centralnym.");
            return false;
        }
        try {
            if(Double.parseDouble(wplata.kwotaWplaty) <= 0) {
                this.editKwotaOplaty.setError(this.getResources().getString(R.string.cashin_amount_incorrect));
                this.editKwotaOplaty.requestFocus();
                return false;
            }
        } catch(NumberFormatException nfe) {
            this.editKwotaOplaty.setError(this.getResources().getString(R.string.cashin_amount_incorrect));
            this.editKwotaOplaty.requestFocus();
            return false;
        }
        try {
            if(Double.parseDouble(wplata.kwotaPrzekazu) <= 0) {
                this.editKwotaPrzekazu.setError(this.getResources().getString(R.string.cashin_amount_incorrect));
                this.editKwotaPrzekazu.requestFocus();
                return false;
            }
        } catch(NumberFormatException nfe) {
            this.editKwotaPrzekazu.setError(this.getResources().getString(R.string.cashin_amount_incorrect));
            this.editKwotaPrzekazu.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Closes the activity once OK is pressed.
     */
    private void showAlert(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        alertDialog.setTitle("Alert");
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.ic_error_red_24dp);
        alertDialog.setPositiveButton(
            "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    dialog.cancel();
                    finish();
                }
            }
        );
        alertDialog.show();
    }

    /**
     * Unlike showAlert, only dismisses the dialog, so the user can fix the input and retry.
     */
    private void showMeessage(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        alertDialog.setTitle("Alert");
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.ic_error_red_24dp);
        alertDialog.setPositiveButton(
            "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    dialog.cancel();
                }
            }
        );
        alertDialog.show();
    }

}
