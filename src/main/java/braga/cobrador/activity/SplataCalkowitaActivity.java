/*
 * Takes an early full repayment in two steps: the user finds a client by code, then picks one of
 * that client's loans or debts (pozyczka or wierzytelnosc) and confirms an amount prefilled with
 * its closing amount. onClickSendWplata builds a SplataWczesniejszaOperacja and validates it with
 * isOperacjaOK. It may first detour through the AML form when that setting is on, then prints a
 * receipt for the chosen object type and sends the operation through registerOperation. The fields
 * amlTresc and isSended carry state between clicks and returned activity results.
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
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wierzytelnosc;
import braga.cobrador.model.ops.SplataWczesniejszaOperacja;
import braga.cobrador.print.PotwierdzenieWplatyNaPozyczke;
import braga.cobrador.print.PotwierdzenieWplatyNaWierzytelnosc;
import braga.cobrador.store.ClientArtefacts;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.SpinnerItemData;
import braga.cobrador.utils.Utils;

public class SplataCalkowitaActivity extends AppCompatActivity{

    /**
     * Client found by onClickSearchKlient; prepareForm fills the spinner from it and
     * onClickSendWplata copies it into the operation.
     */
    Klient klient;

    //Controls
    EditText editKodKlienta;
    Spinner spinnerSelectPozyczka;
    EditText editKwota;
    TextView zaplacono;
    LinearLayout layoutDrugiKrok;

    //Secure actions
    private long mLastClickTime = 0;
    /**
     * AML description returned by AmlWplataActivity; it is cleared whenever the amount or the
     * selected object changes, so a description always belongs to the exact operation it was
     * entered for.
     */
    private String amlTresc = null;
    /**
     * Kept for the life of the activity; once registerOperation sets it, every later send attempt
     * is stopped by isOperacjaOK.
     */
    private boolean isSended = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splata_calkowita);
        initWidgets();
    }

    /**
     * The second step stays hidden until a client is found, and client codes are forced to upper
     * case while typing.
     */
    protected void initWidgets(){
        editKodKlienta = findViewById(R.id.splata_calkowita_edit_client_code);
        editKodKlienta.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        layoutDrugiKrok = findViewById(R.id.splata_calkowita_layout_second_step);
        layoutDrugiKrok.setVisibility(View.GONE);
        spinnerSelectPozyczka = findViewById(R.id.splata_calkowita_spinner_select_obiekt);
        zaplacono = findViewById(R.id.splata_calkowita_label_zaplacono);
        editKwota = findViewById(R.id.splata_calkowita_edit_kwota_operacji);
        editKwota.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit of the amount drops the AML text, so an amount of 4000 or more asks for
                // it again.
                amlTresc = null;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    /**
     * Request 1 is the contact data check, where cancelling closes this screen too. Request 2 is
     * the AML form; on success its "tresc" extra is kept, and the user has to press send again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if(resultCode == RESULT_CANCELED){
                Toast.makeText(getBaseContext(), "Nie można kontynuować", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == 2) {
            if(resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                amlTresc = extras.getString("tresc");
            }
        }
    }

    /**
     * An empty code only marks the field. An unknown code (BrakDanychException) marks it with
     * "client not found", and any other failure appears as a toast.
     */
    public void onClickSearchKlient(View view){

        if (!(ConditionsChecker.checkBase(this, this))) {
            return;
        }

        try {
            String klientCode = editKodKlienta.getText().toString().toUpperCase();
            if(klientCode.length() == 0){
                editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                editKodKlienta.requestFocus();
            }else{
                klient = KlientDAO.get(klientCode);

                // Starting the contact check does not stop this method, so the form is prepared at
                // once; a cancelled check later closes the activity in onActivityResult.
                if (UstawienieDAO.get("POTWIERDZANIE_DANYCH_KONTAKTOWYCH_KLIENTA").wartosc.equals("true")) {
                    if (klient.czyWymaganaWeryfikacjaDanychKontaktowych()) {
                        Intent intent = new Intent(this, KlientInformacjeKontaktowe.class);
                        Bundle b = new Bundle();
                        b.putString("kod_klienta", klient.kod);
                        intent.putExtras(b);

                        startActivityForResult(intent, 1);
                    }
                }

                prepareForm(klient);
            }
        }catch(BrakDanychException ignored){
            editKodKlienta.setError(getResources().getString(R.string.no_client_found));
            editKodKlienta.requestFocus();

        }catch (Exception e) {
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call replaces the spinner adapter and listener with ones for the given client, so
     * searching again resets the selection.
     */
    private void prepareForm(Klient klient){
        layoutDrugiKrok.setVisibility(View.VISIBLE);
        spinnerSelectPozyczka.setAdapter(ClientArtefacts.getPozyczkiOrazWierzytelnosciForKlient(klient, this));
        spinnerSelectPozyczka.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                amlTresc = null;
                // Position 0 is treated like no selection: the amount is cleared and the paid
                // label emptied.
                if (position > 0) {
                    SpinnerItemData item = (SpinnerItemData) parent.getItemAtPosition(position);
                    if(item.getObj() instanceof Pozyczka){
                        Pozyczka p = (Pozyczka) item.getObj();

                        String params;
                        try {
                            // A null zaplacono throws here and is caught, which empties the label;
                            // an empty one leaves the label unchanged.
                            if (!p.zaplacono.equals("")) {
                                params = getResources().getString(R.string.splacono) + p.zaplacono;
                                zaplacono.setText(params);
                            }
                        } catch (Throwable ignored) {
                            zaplacono.setText("");
                        }
                        editKwota.setText(Utils.formatMoney(p.getKwotaZamkniecia()));
                    }else if(item.getObj() instanceof Wierzytelnosc){
                        Wierzytelnosc w = (Wierzytelnosc) item.getObj();

                        editKwota.setText(Utils.formatMoney(w.getKwotaZamkniecia()));
                    }
                }else{
                    onNothingSelected(parent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                editKwota.setText(null);
                editKwota.setEnabled(true);
                zaplacono.setText("");
            }
        });
    }

    /**
     * Flow: base checks, double-click guard, building the operation, validation, optional AML
     * detour, then receipt and registration. Any exception, including an amount that does not
     * parse, ends in showAlert, which closes the activity.
     */
    public void onClickSendWplata(View view){
        if (!(ConditionsChecker.checkBase(this, this))) {
            return;
        }

        // Clicks less than 3 s apart are ignored; e.g. a click at 10000 ms followed by one at
        // 11500 ms gives 1500 < 3000, so the second does nothing. The time is only stored once
        // checkBase has passed.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000){
            return;
        }

        mLastClickTime = SystemClock.elapsedRealtime();

        try {
            SplataWczesniejszaOperacja operacja = new SplataWczesniejszaOperacja();
            operacja.isSended = isSended;
            operacja.wierzytelnosc = Wierzytelnosc.getDummmy();
            operacja.pozyczka = Pozyczka.getDummmy();
            // A comma is accepted as decimal separator: "1234,50" becomes "1234.50", i.e. 1234.5.
            operacja.kwotaWplaty = Double.parseDouble(editKwota.getText().toString().replace(",", "."));
            operacja.klient = klient;
            operacja.aml = new AmlInfoType();
            operacja.aml.rodzaj = "WPLATA";
            operacja.aml.dataOperacji = Utils.now();
            operacja.aml.tresc = amlTresc;
            // The text is consumed by this attempt; if validation fails or the AML form is opened,
            // the next attempt needs a fresh value.
            amlTresc = null;

            // The chosen object replaces one of the two dummies set above. A selection that is
            // neither type throws, and the outer catch reports it.
            SpinnerItemData item = (SpinnerItemData) spinnerSelectPozyczka.getSelectedItem();
            if(item.getObj() instanceof Pozyczka) {
                operacja.pozyczka = (Pozyczka) ((SpinnerItemData) spinnerSelectPozyczka.getSelectedItem()).getObj();
            }else if(item.getObj() instanceof Wierzytelnosc){
                operacja.wierzytelnosc = (Wierzytelnosc) ((SpinnerItemData) spinnerSelectPozyczka.getSelectedItem()).getObj();
            }else{
                throw new Exception("CB:21001 Nieznany typ obiektu");
            }

            if (isOperacjaOK(operacja)) {

                // With the AML setting "true", 4000 or more without a description opens the AML
                // form and stops here; e.g. 4000.00 triggers it, 3999.99 does not.
                if (UstawienieDAO.get("AML").wartosc.equals("true")) {
                    if (operacja.kwotaWplaty >= 4000) {
                        if (operacja.aml.tresc == null) {
                            Intent intent = new Intent(this, AmlWplataActivity.class);
                            startActivityForResult(intent, 2);
                            return;
                        }
                    }
                }

                try {
                    // The receipt type follows the wierzytelnosc id: non-empty means a debt
                    // receipt, otherwise a loan receipt.
                    if (!operacja.wierzytelnosc.idWierzytelnosc.equals("")) {
                        PotwierdzenieWplatyNaWierzytelnosc pwn = new PotwierdzenieWplatyNaWierzytelnosc(operacja);
                        pwn.decorate();

                        // The paragon is taken from the decorated receipt before registering, so
                        // it travels with the operation. Registration happens before printing.
                        operacja.paragon = pwn.getParagon();
                        registerOperation(operacja);
                        pwn.print(this);
                    } else {
                        PotwierdzenieWplatyNaPozyczke pwn = new PotwierdzenieWplatyNaPozyczke(operacja);
                        pwn.decorate();

                        operacja.paragon = pwn.getParagon();
                        registerOperation(operacja);
                        pwn.print(this);
                    }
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

    /**
     * Both flags are set before the client call, so even if wczesniejszaSplata throws,
     * isOperacjaOK rejects any retry from this screen.
     */
    private void registerOperation(SplataWczesniejszaOperacja operacja){
        isSended = operacja.isSended = true;

        CobradorApi2Client client = new CobradorApi2Client();
        client.wczesniejszaSplata(operacja);
    }

    /**
     * Checks, in order: logged-in user, not yet sent, amount above zero, amount not above the
     * closing amount of the chosen object. The first failure shows an error and returns false.
     */
    protected Boolean isOperacjaOK(SplataWczesniejszaOperacja operacja){
        if(Uzytkownik.isLogIn() == false) {
            showAlert(getResources().getString(R.string.not_logged_in));
            return false;
        }

        if (operacja.isSended){
            showAlert("Wpłata została już zarejestrowana w systemie centralnym.");
            return false;
        }

        try {
            if (operacja.kwotaWplaty <= 0.0) {
                editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                editKwota.requestFocus();
                return false;
            } else {
                // Large starting value so that no cap applies unless the pozyczka or wierzytelnosc
                // id is non-empty; e.g. a closing amount of 1500.00 rejects 1600 as too much but
                // accepts 1500.
                double saldo = 999999999999.0;

                if (!operacja.pozyczka.idPozyczka.equals("")) {
                    saldo = operacja.pozyczka.getKwotaZamkniecia();
                }
                else if (!operacja.wierzytelnosc.idWierzytelnosc.equals(""))
                    saldo = operacja.wierzytelnosc.getKwotaZamkniecia();
                if (operacja.kwotaWplaty > saldo) {
                    editKwota.setError(getResources().getString(R.string.cashin_amount_too_much));
                    editKwota.requestFocus();
                    return false;
                }
            }
        }catch(NumberFormatException e){
            editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
            editKwota.requestFocus();
            return false;
        }
        return true;
    }


    /**
     * The OK button also finishes the activity, so every error shown this way ends the screen.
     */
    private void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(msg);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });

        builder.show();
    }

    /**
     * Same dialog as showAlert, but OK only dismisses it and the activity stays open.
     */
    private void showMeessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(msg);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
}
