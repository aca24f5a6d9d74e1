/*
 * Records a cash payout on a new loan linked to an existing receivable of a client, then sends it
 * centrally and prints a receipt. Searching by client code loads the Klient into a field that the
 * send step reads later. The search may also launch a contact-data check, and it reveals the
 * second step of the form, which holds a spinner of the client's receivables. Picking a receivable
 * pre-fills the amount and loads the company spinner. Sending builds a Wyplata, validates it with
 * isOperacjaOK, checks the company's advance account balance, then attaches the receipt, registers
 * the payout with the API and prints.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.KontoDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.AmlInfoType;
import braga.cobrador.model.Firma;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Konto;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.RodzajKonta;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wierzytelnosc;
import braga.cobrador.model.Wyplata;
import braga.cobrador.print.PotwierdzenieWyplaty;
import braga.cobrador.store.AvailableCompany;
import braga.cobrador.store.ClientArtefacts;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.SpinnerItemData;
import braga.cobrador.utils.Utils;

public class WyplataFromWierzytelnoscActivity extends AppCompatActivity {

    EditText editKodKlienta;
    Spinner spinnerSelectFirma, spinnerSelectWierzytelnosc;
    EditText editNumerUmowy, editKwota;
    LinearLayout layoutDaneNowejUmowy, layoutDrugiKrok;

    Klient klient;
    TextView zaplacono;



    /**
     * Holds the SystemClock.elapsedRealtime of the last accepted send click, so onClickSendWyplata
     * drops any click less than 3000 ms after it.
     */
    private long mLastClickTime = 0;
    private final Boolean isClicked = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_out_from_wierzytelnosc);
    }

    /**
     * Called from onResume, so each time the activity comes back to the foreground the views are
     * bound again and the second step is hidden until the next search.
     */
    protected void initWidgets() {
        editKodKlienta = findViewById(R.id.cashout_edit_client_code);
        // Forces typed client codes to upper case; onClickSearchKlient upper-cases the text again
        // before the lookup.
        editKodKlienta.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        layoutDrugiKrok = findViewById(R.id.cashout_layout_second_step);
        layoutDrugiKrok.setVisibility(View.GONE);

        spinnerSelectWierzytelnosc = findViewById(R.id.cashout_spinner_select_pozyczka);
        spinnerSelectFirma = findViewById(R.id.cashout_spinner_select_company);

        editNumerUmowy = findViewById(R.id.cashout_edit_numer_umowy);
        editKwota = findViewById(R.id.cashout_edit_kwota_operacji);
        layoutDaneNowejUmowy = findViewById(R.id.cashout_layout_dane_nowej_umowy);
        zaplacono = findViewById(R.id.cashout_wierzytelnosci_pozyczka_from);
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
        finish();
    }

    /**
     * Request code 1 is the contact-data check started in onClickSearchKlient. A cancelled result
     * ends this screen, and any other result leaves the form as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getBaseContext(), "Nie można kontynuować", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * An empty code only sets a field error. A BrakDanychException from KlientDAO.get is shown as
     * "client not found", and any other exception is shown as a toast.
     */
    public void onClickSearchKlient(View v) {
        try {
            String kod = editKodKlienta.getText().toString().toUpperCase();
            if (kod.length() != 0) {
                klient = KlientDAO.get(kod);

                // The setting is stored as text, and only the exact string "true" turns the
                // contact-data check on.
                String pole = UstawienieDAO.get("POTWIERDZANIE_DANYCH_KONTAKTOWYCH_KLIENTA").wartosc;
                if(pole.equals("true")) {
                    if (klient.czyWymaganaWeryfikacjaDanychKontaktowych()) {
                        Intent intent = new Intent(this, KlientInformacjeKontaktowe.class);
                        Bundle b = new Bundle();
                        b.putString("kod_klienta", klient.kod);
                        intent.putExtras(b);
                        // This does not wait for the started activity, so prepareForm below runs
                        // at once; the result arrives later in onActivityResult.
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
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nothing is shown unless ConditionsChecker.checkBase passes.
     */
    private void prepareForm(Klient klient) {
        if (ConditionsChecker.checkBase(this, this)) {
            layoutDrugiKrok.setVisibility(View.VISIBLE);
            spinnerSelectWierzytelnosc.setAdapter(ClientArtefacts.getAdapterForSpinnerWierzytelnosci(klient, this));
            spinnerSelectWierzytelnosc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 counts as no choice: it clears the amount and contract number
                    // instead of reading an item.
                    if (position > 0) {
                        SpinnerItemData item = (SpinnerItemData) parent.getItemAtPosition(position);
                        Wierzytelnosc wierzytelnosc = (Wierzytelnosc) item.getObj();

                        editKwota.setText(wierzytelnosc.getPozyczka().kapital);
                        // The company list is rebuilt for the chosen receivable's loan, so the
                        // company choice depends on the receivable.
                        spinnerSelectFirma.setAdapter(AvailableCompany.getInstance().getAdapterForSpinner(getBaseContext(), R.layout.spinner_select_item, wierzytelnosc.getPozyczka()));

                        // Only a receivable with a non-null id shows the "from loan" label with
                        // its contract number.
                        if (wierzytelnosc.idWierzytelnosc != null) {
                            editKwota.setText(wierzytelnosc.getPozyczka().kapital);
                            String text = getString(R.string.zpozyczki) + wierzytelnosc.getPozyczka().numerUmowy;
                            zaplacono.setText(text);
                        }
                    } else onNothingSelected(parent);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    editKwota.setText(null);
                    editNumerUmowy.setText(null);
                }
            });
        }
    }


    public void onClickSendWyplata(View v) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000) {
            return; // jeżeli się próbuje kliknąć
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        try {
            Wyplata w = new Wyplata();

            // Turns a decimal comma into a dot so Double.parseDouble accepts it, e.g. "150,50"
            // becomes "150.50".
            w.kwotaWyplaty = editKwota.getText().toString().replace(",", ".");
            // The new loan is not yet known centrally, so it keeps the placeholder's empty id.
            w.pozyczka = Pozyczka.getDummmy();
            w.aml = new AmlInfoType();
            w.aml.rodzaj = "WPLATA";
            w.aml.dataOperacji = Utils.now();
            w.pozyczka.kodKlienta = klient.kod;
            // If no receivable has been chosen, the company spinner has no selection and this
            // throws. The outer catch then shows showAlert, which closes the screen.
            w.pozyczka.idFirma = ((Firma) spinnerSelectFirma.getSelectedItem()).idFirma;
            w.pozyczka.numerUmowy = editNumerUmowy.getText().toString();
            if (w.pozyczka.guid != null) {
                w.guid = w.pozyczka.guid;
            }

            if (isOperacjaOK(w)) {
                // The payout is drawn from the selected company's agent advance account. For
                // example, a balance of 500 with an amount of 200 passes, while an amount of 600
                // shows the shortage alert.
                String rodzaj = RodzajKonta.KONTO_AGENTA_ZALICZKI_NA_POCZET_WYPLAT_POZYCZEK;
                Konto k = KontoDAO.get(w.pozyczka.idFirma, rodzaj);
                if (k.saldo - Double.parseDouble(w.kwotaWyplaty) >= 0) {

                    try {
                        // The receipt is decorated and stored in the payout before
                        // registerOperation, so the sent data carries the receipt text; printing
                        // happens only after sending.
                        PotwierdzenieWyplaty paragon = new PotwierdzenieWyplaty(w);
                        paragon.decorate();
                        w.paragon = paragon.getParagon();
                        registerOperation(k, w);
                        paragon.print(this);
                    } catch (Throwable t) {
                        Telemetry.telemetryException("WyplataFromWierzytelnoscActivity", t);
                        showAlert(t.getMessage());
                    }

                } else {
                    showAlert("Brak środków do wypłaty z firmy " + w.pozyczka.getFirma().nazwa +
                            ". Wykonaj synchronizację aby sprawdzić, czy nie zmieniły się salda zaliczek.");
                }
            }
        } catch (Throwable t) {
            showAlert(t.getMessage());
        }
    }

    /**
     * Marks the payout as sent before the API call, so isOperacjaOK rejects this object if it is
     * checked again.
     */
    private void registerOperation(Konto k, Wyplata w) {
        w.isSended = true;
        new CobradorApiClient().wyplata(w);
    }


    /**
     * Checks run in order and the first failure returns false. Login and already-sent failures use
     * showAlert, which closes the screen, while the field checks only mark a field and keep the
     * form open.
     */
    protected Boolean isOperacjaOK(Wyplata w) {
        if (!Uzytkownik.isLogIn()) {
            showAlert(getResources().getString(R.string.not_logged_in));
            return false;
        }
        if (w.isSended) {
            showAlert("Wypłata została już zarejestrowana w systemie centralnym.");
            return false;
        }

        // An empty receivable id marks the spinner's non-selectable entry, so the user must pick a
        // real receivable.
        if (((Wierzytelnosc) ((SpinnerItemData) spinnerSelectWierzytelnosc.getSelectedItem()).getObj()).idWierzytelnosc.equals("")) {
            editNumerUmowy.setError("Wskazanie wierzytelności jest wymagane");
            editNumerUmowy.requestFocus();
            return false;
        }

        if (w.pozyczka.idFirma.equals("")) {
            editNumerUmowy.setError("Wskazanie firmy jest wymagane");
            editNumerUmowy.requestFocus();
            return false;
        }

        try {
            Wierzytelnosc ww = (Wierzytelnosc) ((SpinnerItemData) spinnerSelectWierzytelnosc.getSelectedItem()).getObj();
            // Rejects a company that is the lender of the selected receivable's loan; the new loan
            // must come from another company.
            if (ww.getPozyczka().idFirma.equals(w.pozyczka.idFirma)) {
                editNumerUmowy.setError("Wskazana firma udzieliła pożyczki do wskazanej wierzytelności, i nie może udzielić następnej pożyczki");
                editNumerUmowy.requestFocus();
                return false;
            }
        } catch (Throwable t) {
            // showMeessage keeps the screen open, unlike showAlert.
            showMeessage(t.getMessage());
            return false;
        }

        if (w.pozyczka.numerUmowy.equals("")) {
            editNumerUmowy.setError("Wybranie firmy jest wymagane,");
            editNumerUmowy.requestFocus();
            return false;
        }

        try {
            // The amount must parse and be positive: "0" and "-5" fail the comparison, and "abc"
            // fails parsing.
            double amount = Double.parseDouble(w.kwotaWyplaty);
            if (amount <= 0) {
                editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                editKwota.requestFocus();
                return false;
            }
        } catch (NumberFormatException ex) {
            editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
            editKwota.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Pressing OK also finishes the activity, so each error shown this way ends the screen.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Same dialog as showAlert, but OK only dismisses it and the form stays open.
     */
    private void showMeessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }


}
