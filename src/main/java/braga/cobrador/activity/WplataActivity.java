/*
 * Records a client's cash payment and prints its receipt. The operator enters a client code and
 * picks one of the client's products, or leaves the choice empty to pay against a typed contract
 * number. onClickSearchKlient loads the client, and prepareForm fills the spinners and installs
 * the selection listener that prefills the amount and options. onClickSendWplata builds a Wplata
 * or a closing operation, checks it with isOperacjaOK, sends it through registerOperation and
 * prints. Leasing and company-loan items get a radio tree (drawTree, drawTreePozyczkFirmowa) whose
 * choices are written into the installment object that the send path reads. Payments of 4000 or
 * more can first require AML text from a separate screen, which arrives through onActivityResult
 * into amlTresc.
 */
package braga.cobrador.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import braga.cobrador.R;
import braga.cobrador.comm.CobradorApi2Client;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.ResponseHandler;
import braga.cobrador.comm.ResponseInfo;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.FakturaDAO;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Abonament;
import braga.cobrador.model.AmlInfoType;
import braga.cobrador.model.Faktura;
import braga.cobrador.model.Firma;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Leasing;
import braga.cobrador.model.Lombardowa;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.PozyczkaFirmowa;
import braga.cobrador.model.RataLeasinguSplacana;
import braga.cobrador.model.RataPozyczkiFirmowejSplacana;
import braga.cobrador.model.SkladowaRatyLeasinguSplacana;
import braga.cobrador.model.SkladowaRatyPozyczkiFirmowejSplacana;
import braga.cobrador.model.Usluga;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wierzytelnosc;
import braga.cobrador.model.Wplata;
import braga.cobrador.model.ops.CloseLeasingOperacja;
import braga.cobrador.model.ops.ClosePozyczkaFirmowaOperacja;
import braga.cobrador.print.AneksUmowyLeasinguZwrotnego;
import braga.cobrador.print.AneksUmowyPozyczkiFirmowejZmianaHarmonogramu;
import braga.cobrador.print.AnkesUmowyLeasinguOdroczenie;
import braga.cobrador.print.FakturaWydruk;
import braga.cobrador.print.PotwierdzenieWplatyNaAbonament;
import braga.cobrador.print.PotwierdzenieWplatyNaIstniejacaUsluge;
import braga.cobrador.print.PotwierdzenieWplatyNaLeasingWydruk;
import braga.cobrador.print.PotwierdzenieWplatyNaLombard;
import braga.cobrador.print.PotwierdzenieWplatyNaPozyczke;
import braga.cobrador.print.PotwierdzenieWplatyNaPozyczkeFirmowaWydruk;
import braga.cobrador.print.PotwierdzenieWplatyNaWierzytelnosc;
import braga.cobrador.print.WplataZamykajacaLeasingWydruk;
import braga.cobrador.print.WplataZamykajacaPozyczkeFirmowaWydruk;
import braga.cobrador.store.AvailableCompany;
import braga.cobrador.store.ClientArtefacts;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.SpinnerItemData;
import braga.cobrador.utils.Utils;

import com.unnamed.b.atv.model.TreeNode;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WplataActivity extends AppCompatActivity {

    LinearLayout layoutDrugiKrok;
    LinearLayout layoutDaneNowejUmowy;
    LinearLayout listaRatLeasinguBox;
    EditText editKodKlienta;
    EditText editNumerUmowy;
    EditText editKwota;
    LinearLayout layoutSkladoweRatyLeasingu;
    Spinner spinnerSelectPozyczka;
    Spinner spinnerSelectFirma;
    Date currentTime = Calendar.getInstance().getTime();
    /**
     * Client found by the last successful search. It stays null until onClickSearchKlient
     * succeeds, and onClickSendWplata copies it into every Wplata it builds.
     */
    Klient klient;
    /**
     * When checked, marks a payment as repaying the product in full. If the screen is opened with
     * the "splacona" extra, it is locked on, and the selection listener then prefills closing
     * amounts for loans and receivables instead of the next installment.
     */
    SwitchCompat switchSplacona;
    TextView  zaplacono;
    /**
     * Lets the operator choose a schedule variant. Every send branch treats the checked child at
     * index 1 as keeping the schedule; any other checked child sets zmienHarmonogram. While the
     * group is visible, isOperacjaOK refuses to continue when nothing is checked.
     */
    RadioGroup changeHarmonogramSelector;
    RadioButton standardRadioButton;
    RadioButton lightRagioButton;
    /**
     * elapsedRealtime of the last send tap that got past the three-second guard. Starting at 0
     * lets the first tap through, because time since boot is already far above 3000 ms.
     */
    private long mLastClickTime=0;
    /**
     * AML text returned by AmlWplataActivity. Null means no AML procedure covers the current
     * operation. It is cleared when the amount text changes, when the spinner selection changes,
     * and whenever a send attempt reads it, so one procedure serves one attempt.
     */
    private String amlTresc = null;
    TreeNode root;
    /**
     * Set only by the "uslugiOnly" intent extra. prepareForm then fills the product spinner with
     * services only, instead of loans and deposits.
     */
    protected Boolean uslugiMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before initWidgets, because every findViewById there
        // resolves against it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_in);
        initWidgets();
    }

    /**
     * Binds the widgets and restores their defaults, once, when the screen is created.
     */
    protected void initWidgets() {
        editKodKlienta  = findViewById(R.id.cashin_edit_client_code);
        // The code is upper-cased while typing; onClickSearchKlient upper-cases it again, so
        // pasted text is covered too.
        editKodKlienta.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        layoutDrugiKrok = findViewById(R.id.cashin_layout_second_step);
        // The second step (products, amount, options) stays hidden until prepareForm runs after a
        // successful client search.
        layoutDrugiKrok.setVisibility(View.GONE);
        layoutSkladoweRatyLeasingu = findViewById(R.id.cashin_layout_skladowe_raty_leasingu);
        spinnerSelectPozyczka = findViewById(R.id.cashin_spinner_select_pozyczka);
        spinnerSelectFirma = findViewById(R.id.cashin_spinner_select_company);
        editNumerUmowy = findViewById(R.id.cashin_edit_numer_umowy);
        editKwota = findViewById(R.id.cashin_edit_kwota_operacji);
        // The watcher's only work is in afterTextChanged; the other two callbacks are empty.
        editKwota.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the amount discards collected AML text, so a different amount
                // needs a new AML procedure. This includes programmatic setText from prefills.
                amlTresc = null;
            }
        });
        layoutDaneNowejUmowy = findViewById(R.id.cashin_layout_dane_nowej_umowy);
        switchSplacona = findViewById(R.id.cashin_splacona);
        zaplacono = findViewById(R.id.cashin_label_zaplacono);
        changeHarmonogramSelector = findViewById(R.id.cashin_change_harmonogram_selector);
        lightRagioButton = findViewById(R.id.cashin_light);
        standardRadioButton = findViewById(R.id.cashin_standard);
        // These default labels use loan wording. The selection listener and drawTree overwrite
        // them with leasing wording for leasing, service, company-loan and pawn items.
        lightRagioButton.setText(R.string.pozyczka_light);
        standardRadioButton.setText(R.string.pozyczka_standard);
        Bundle extras = getIntent().getExtras();
        // Only the presence of the extras' keys is checked here; their values are never read.
        if (extras != null) {
            if(extras.containsKey("splacona")) {
                // Disabling the switch is also how the selection listener recognises
                // full-repayment mode: it tests isEnabled, not isChecked.
                switchSplacona.setEnabled(false);
                switchSplacona.setChecked(true);
            }
            if(extras.containsKey("uslugiOnly")) uslugiMode = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filled form is kept on every return (contact-data confirmation, AML procedure);
        // only focus moves.
        editKodKlienta.requestFocus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called even though the default back handling already closes the activity.
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the contact-data confirmation started by onClickSearchKlient.
        // Cancelling it closes this screen, because the payment must not continue without
        // confirmed data.
        if(requestCode == 1) {
            if(resultCode == RESULT_CANCELED) {
                Toast.makeText(getBaseContext(), "Nie można kontynuować", Toast.LENGTH_SHORT).show();
                this.finish();
            } // else kontynuuj - logika zawarta w oknie klient info contact
        }
        else if(requestCode == 2) { // REQUESTCODE = 2 procedura AML
            // Request code 2 is the AML procedure started by onClickSendWplata. Only an OK result
            // stores the returned "tresc" text. The operator then taps send again, and that
            // attempt picks up amlTresc.
            if(resultCode == RESULT_OK) {
                amlTresc = data.getExtras().getString("tresc");
            }
        }
    }

    // Po podaniu kodu klienta - pokaż kolejna czesc formularza
    public void onClickSearchKlient(View v) {
        // Any failed base check returns before the client is looked up.
        if(!ConditionsChecker.checkBase(this, this)) return;
        try {
            String wpisana = editKodKlienta.getText().toString().toUpperCase();
            if(wpisana.length() != 0 ) {
                // A client missing from local storage raises BrakDanychException, which is shown
                // below as "client not found" on the code field.
                klient = KlientDAO.get(wpisana);
                // The setting counts as on only when its value is exactly "true". The confirmation
                // screen is started and prepareForm still runs at once, so the form is ready when
                // the operator returns; only a cancel there ends the payment.
                if(UstawienieDAO.get("POTWIERDZANIE_DANYCH_KONTAKTOWYCH_KLIENTA").wartosc.equals("true")) {
                    if(klient.czyWymaganaWeryfikacjaDanychKontaktowych()) {
                        Intent intent = new Intent(this, KlientInformacjeKontaktowe.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("kod_klienta", klient.kod);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);
                    }
                }
                prepareForm(klient);
            }
            else {
                editKodKlienta.setError( getResources().getString(R.string.no_client_code) );
                editKodKlienta.requestFocus();
            }
        } catch (BrakDanychException ex) {
            editKodKlienta.setError( getResources().getString(R.string.no_client_found) );
            editKodKlienta.requestFocus();
            // TODO: Zrób cos z ew. poprzednim formularzem?
        } catch (Exception ex) {
            // Any other failure is shown briefly as a toast, and the form keeps its current state.
            Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the second step and refills both spinners for the given client. Each call replaces the
     * adapters and installs a new selection listener, so a repeated search resets the product
     * choice.
     */
    private void prepareForm(Klient klient) {
        layoutDrugiKrok.setVisibility(View.VISIBLE);
        // Ustaw adapter z firmami
        spinnerSelectFirma.setAdapter( AvailableCompany.getInstance().getAdapterForSpinnerForWplata(getBaseContext(), R.layout.spinner_select_item) );
        // Ustaw pozyczki dla danego klienta
        if(uslugiMode) spinnerSelectPozyczka.setAdapter(ClientArtefacts.getUslugiForKlient(klient,this)); // wylacznie uslugi
        else spinnerSelectPozyczka.setAdapter(ClientArtefacts.getLoanAndDepstForKlient( klient, this ));
        // Each selection first resets the widgets that the branches below may change: AML text,
        // maximum label, schedule selector, component tree, repaid switch, amount field and paid
        // label. Then exactly one branch, chosen by the item's class, prefills the amount and
        // shows the options that apply.
        spinnerSelectPozyczka.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A different product needs its own AML procedure, so text collected for the
                // previous item is dropped here, besides the drop done by the amount watcher.
                amlTresc = null;
                TextView maksymalnaKwotaLabel = findViewById(R.id.close_leasing_label_maksimum);
                maksymalnaKwotaLabel.setText("");
                changeHarmonogramSelector.setVisibility(View.GONE);
                layoutSkladoweRatyLeasingu.setVisibility(View.GONE);
                switchSplacona.setVisibility(View.VISIBLE);
                editKwota.setEnabled(true);
                zaplacono.setText("");

                // Position 0 is handled as no product chosen: the selection is routed to
                // onNothingSelected, which opens the fields for a free payment with company and
                // contract number.
                if (position > 0) {
                    SpinnerItemData item = (SpinnerItemData) parent.getItemAtPosition(position);
                    if(item.getObj() instanceof Pozyczka) {
                        Pozyczka obj = (Pozyczka)item.getObj();
                        layoutDaneNowejUmowy.setVisibility(View.GONE);
                        try{
                            // A null zaplacono makes equals throw. The catch below then leaves the
                            // paid label empty instead of failing the selection.
                            if(!obj.zaplacono.equals("")){
                                String lab = getResources().getString(R.string.splacono) + obj.zaplacono;
                                zaplacono.setText( lab );
                            }
                        }catch (Throwable e){
                            zaplacono.setText("" );
                        }
                        switchSplacona.setVisibility(View.GONE);
                        // A disabled switch means the screen was opened in full-repayment mode, so
                        // the closing amount is prefilled. Otherwise the next installment is
                        // prefilled and the schedule selector is offered if the loan's metadata
                        // allows a change.
                        if(!switchSplacona.isEnabled()){
                            editKwota.setText(Utils.formatMoney(obj.getKwotaZamkniecia()));
                        }else{
                            editKwota.setText(obj.kwotaNastepnejRaty);
                            if(obj.getMeta().mozliwaZmianaHarmonogramu) changeHarmonogramSelector.setVisibility(View.VISIBLE);
                        }
                    }
                    else if(item.getObj() instanceof Wierzytelnosc) {
                        // Noramlnie wpłata na wierzytelność zawsze odbywa się na jej kwotę za nastepna rate
                        layoutDaneNowejUmowy.setVisibility(View.GONE);
                        Wierzytelnosc obj = (Wierzytelnosc)item.getObj();
                        editKwota.setText(obj.kwota);
                        // The label names the contract number of the loan that the receivable
                        // belongs to.
                        String lab = getString(R.string.zpozyczki) + obj.getPozyczka().numerUmowy;
                        zaplacono.setText(lab);
                        if(!switchSplacona.isEnabled()){
                            editKwota.setText(Utils.formatMoney(obj.getKwotaZamkniecia()));
                        }else{
                            editKwota.setText(obj.kwotaNastepnejRaty);
                            if(obj.getMeta().mozliwaZmianaHarmonogramu) changeHarmonogramSelector.setVisibility(View.VISIBLE);
                        }
                    }
                    else if(item.getObj() instanceof Leasing) {
                        layoutDaneNowejUmowy.setVisibility(View.GONE);
                        Leasing obj = (Leasing)item.getObj();
                        // This remaining amount is only a first value: drawTree, called below,
                        // replaces it with the amount of whichever option is checked in the tree.
                        editKwota.setText(obj.pozostaloDoSplacenia);
                        editKwota.setEnabled(true);
                        switchSplacona.setVisibility(View.GONE);
                        if(obj.mozliwaZmianaHarmonogramu) {
                            lightRagioButton.setText(R.string.leasing_light);
                            standardRadioButton.setText(R.string.leasing_standard);
                            changeHarmonogramSelector.setVisibility(View.VISIBLE);
                        }
                        // %.2f uses the default locale, so in a locale with a decimal comma 1234.5
                        // shows as "1234,50". The value is only displayed and never parsed back.
                        maksymalnaKwotaLabel.setText(getString(R.string.pozostalo_do_zaplacenia)+String.format("%.2f", obj.maxKwotaZamkniecia));
                        drawTree(obj);
                    }
                    else if(item.getObj() instanceof Usluga) {
                        layoutDaneNowejUmowy.setVisibility(View.GONE);
                        Usluga obj = (Usluga) item.getObj();
                        // Locale.UK forces a dot as the decimal separator, so 150.5 becomes
                        // "150.50", which Double.parseDouble in isOperacjaOK accepts directly.
                        editKwota.setText(String.format(Locale.UK, "%.2f", obj.kwotaBruttoPozostalo));
                        if(obj.haveLeasing() && obj.getLeasing().mozliwaZmianaHarmonogramu) {
                            lightRagioButton.setText(R.string.leasing_light);
                            standardRadioButton.setText(R.string.leasing_standard);
                            changeHarmonogramSelector.setVisibility(View.VISIBLE);
                        }
                        // Only services with a flexible amount let the operator edit the amount
                        // and mark the service repaid. Fixed-amount services lock the field to the
                        // remaining gross amount.
                        if(obj.elastycznaKwota){
                            editKwota.setEnabled(true);
                            switchSplacona.setVisibility(View.VISIBLE);
                        } else {
                            editKwota.setEnabled(false);
                            switchSplacona.setVisibility(View.GONE);
                        }
                    }
                    else if(item.getObj() instanceof PozyczkaFirmowa) {
                        layoutDaneNowejUmowy.setVisibility(View.GONE);
                        PozyczkaFirmowa obj = (PozyczkaFirmowa)item.getObj();
                        editKwota.setText(obj.pozostaloDoSplacenia);
                        editKwota.setEnabled(true);
                        switchSplacona.setVisibility(View.GONE);
                        if(obj.mozliwaZmianaHarmonogramu) {
                            lightRagioButton.setText(R.string.leasing_light);
                            standardRadioButton.setText(R.string.leasing_standard);
                            changeHarmonogramSelector.setVisibility(View.VISIBLE);
                        }
                        // The same %.2f label format as for leasing, but built from the company
                        // loan's maximum closing amount.
                        maksymalnaKwotaLabel.setText(getString(R.string.pozostalo_do_zaplacenia)+String.format("%.2f", obj.maxKwotaZamkniecia));
                        drawTreePozyczkFirmowa(obj);
                    }
                    else if(item.getObj() instanceof Abonament) {
                        layoutDaneNowejUmowy.setVisibility(View.GONE);
                        Abonament obj = (Abonament)item.getObj();
                        // The subscription prefills its required amount. pozostaloDoZaplacenia,
                        // shown in the label, is also the upper limit that isOperacjaOK applies to
                        // it.
                        editKwota.setText(Utils.formatMoney(obj.kwotaWymagana));
                        editKwota.setEnabled(true);
                        switchSplacona.setVisibility(View.GONE);
                        maksymalnaKwotaLabel.setText(getString(R.string.pozostalo_do_zaplacenia)+String.format("%.2f", obj.pozostaloDoZaplacenia));
                    }
                    else if(item.getObj() instanceof Lombardowa) {
                        layoutDaneNowejUmowy.setVisibility(View.GONE);
                        Lombardowa obj = (Lombardowa)item.getObj();
                        // A pawn item prefills its required amount, and its remaining amount is
                        // both shown in the label and used as the limit in isOperacjaOK.
                        editKwota.setText(Utils.formatMoney(obj.kwotaWymagana));
                        switchSplacona.setVisibility(View.GONE);
                        if(obj.getMeta().mozliwaZmianaHarmonogramu) {
                            lightRagioButton.setText(R.string.leasing_light);
                            standardRadioButton.setText(R.string.leasing_standard);
                            changeHarmonogramSelector.setVisibility(View.VISIBLE);
                        }
                        editKwota.setEnabled(true);
                        switchSplacona.setVisibility(View.GONE);
                        maksymalnaKwotaLabel.setText(getString(R.string.pozostalo_do_zaplacenia)+String.format("%.2f", obj.pozostaloDoZaplacenia));
                    }
                } else onNothingSelected(parent);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no product chosen, the new-contract fields appear and the amount and
                // contract number are cleared. isOperacjaOK then requires both a contract number
                // and a company.
                layoutDaneNowejUmowy.setVisibility(View.VISIBLE);
                editKwota.setText(null);
                editNumerUmowy.setText(null);
                editKwota.setEnabled(true);
            }
        });
    }

    /**
     * Puts the light installment of the selected item into the amount field. Loans and receivables
     * read it as text from the loan metadata; leasing and pawn items format a number. Services are
     * left for the operator to type. Company loans, subscriptions and any other item fall into the
     * last branch, which only hides the selector.
     */
    public void onClickSetKwotaRataLight(View v) {
        SpinnerItemData item = (SpinnerItemData) spinnerSelectPozyczka.getSelectedItem();
        if(item.getObj() instanceof Pozyczka) {
            // The metadata value is put in as stored, without reformatting; the send path later
            // only swaps commas for dots.
            editKwota.setText(((Pozyczka)item.getObj()).getMeta().rataLight);
        } else if(item.getObj() instanceof Wierzytelnosc) {
            editKwota.setText(((Wierzytelnosc)item.getObj()).getPozyczka().getMeta().rataLight);
        } else if(item.getObj() instanceof Leasing) {
            Leasing obj = (Leasing)item.getObj();
            // The numeric rataLight is formatted with Utils.formatMoney before being shown in the
            // field.
            editKwota.setText(Utils.formatMoney(obj.rataLight));
        } else if(item.getObj() instanceof Lombardowa) {
            Lombardowa obj = (Lombardowa)item.getObj();
            editKwota.setText(Utils.formatMoney(obj.getMeta().rataLight));
        } else if (item.getObj() instanceof Usluga) {
            // Tutaj nie ustaliwamy żadnych kwot - użytkownik wprowadza po potwierdzeniu przez klienta
        } else changeHarmonogramSelector.setVisibility(View.GONE);
    }

    /**
     * Counterpart of the light handler that puts in the standard installment. For leasing it takes
     * kwotaNastepnejRaty as text; items not listed again hide the selector.
     */
    public void onClickSetKwotaRataStandard(View v) {
        SpinnerItemData item = (SpinnerItemData) spinnerSelectPozyczka.getSelectedItem();
        if(item.getObj() instanceof Pozyczka) {
            editKwota.setText( ((Pozyczka)item.getObj()).getMeta().rataStandard );
        } else if(item.getObj() instanceof Wierzytelnosc) {
            editKwota.setText( ((Wierzytelnosc)item.getObj()).getPozyczka().getMeta().rataStandard );
        } else if(item.getObj() instanceof Leasing) {
            editKwota.setText( ((Leasing)item.getObj()).kwotaNastepnejRaty );
        } else if (item.getObj() instanceof Usluga) {
            // Tutaj nie ustaliwamy żadnych kwot - użytkownik wprowadza po potwierdzeniu przez klienta
        } else if(item.getObj() instanceof Lombardowa) {
            Lombardowa obj = (Lombardowa)item.getObj();
            editKwota.setText(Utils.formatMoney(obj.getMeta().rataStandard) );
        }
        else changeHarmonogramSelector.setVisibility(View.GONE);
    }

    // Click na wplate ogolną
    public void onClickSendWplata(View v) {
        // The same base check as the client search; a failure ends the tap with nothing sent.
        if(!ConditionsChecker.checkBase(this, this)) return;
        // Taps less than three seconds apart are ignored. A tap at 10 000 ms followed by one at 12
        // 500 ms gives a gap of 2500, so the second one does nothing. A tap that only starts the
        // AML screen also resets the timer.
        if ((SystemClock.elapsedRealtime() - mLastClickTime ) < 3000 ){ //zabezpiecznie antyklik
            return;
        }
        // The timer is updated before validation, so a tap that fails validation still blocks the
        // next three seconds.
        mLastClickTime=SystemClock.elapsedRealtime();

       try {
           final Wplata finalOperacja = new Wplata();
           // Every product slot gets a placeholder object, so the id checks in isOperacjaOK and
           // the receipt dispatch below can read any slot. Only the slot of the selected item is
           // replaced.
           finalOperacja.wierzytelnosc = Wierzytelnosc.getDummmy();
           finalOperacja.pozyczka = Pozyczka.getDummmy();
           finalOperacja.leasing = Leasing.getDummmy();
           finalOperacja.usluga = Usluga.getDummmy();
           finalOperacja.pozyczkaFirmowa = PozyczkaFirmowa.getDummmy();
           finalOperacja.abonament = Abonament.getDummmy();
           finalOperacja.lombardowa = Lombardowa.getDummmy();
           finalOperacja.klient = klient;
           finalOperacja.aml = new AmlInfoType();
           finalOperacja.aml.rodzaj = "WPLATA";
           finalOperacja.aml.dataOperacji = Utils.now();
           // The AML text is copied and the field cleared at once, so this send attempt consumes
           // the text. The service, subscription and pawn branches rebuild aml and put the copy
           // back.
           String trescAml = amlTresc;
           finalOperacja.aml.tresc = amlTresc;
           amlTresc = null;

           SpinnerItemData item = (SpinnerItemData) spinnerSelectPozyczka.getSelectedItem();
           // A comma is turned into a dot so that Double.parseDouble accepts values typed with a
           // decimal comma: "120,50" becomes "120.50".
           finalOperacja.kwotaWplaty = editKwota.getText().toString().replace(",", ".");
           finalOperacja.splacona = switchSplacona.isChecked();

           if (item.getObj() instanceof Pozyczka) {
               finalOperacja.pozyczka = (Pozyczka) item.getObj();
               finalOperacja.zmienHarmonogram = false;
               // A schedule change is considered only for a loan that has a product id and whose
               // metadata allows it. Otherwise zmienHarmonogram stays false.
               if (finalOperacja.pozyczka.idProdukt != null) {
                   if (finalOperacja.pozyczka.getMeta().mozliwaZmianaHarmonogramu) {
                       finalOperacja.zmienHarmonogram = !(changeHarmonogramSelector.indexOfChild(
                               findViewById(changeHarmonogramSelector.getCheckedRadioButtonId())) == 1);
                   }
               }
               // A loan item with an empty idPozyczka takes its company from the company spinner
               // and its contract number and client code from the form, like a free payment.
               if (finalOperacja.pozyczka.idPozyczka.equals("")) {
                   finalOperacja.pozyczka.idFirma = ((Firma) spinnerSelectFirma.getSelectedItem()).idFirma;
                   finalOperacja.pozyczka.numerUmowy = editNumerUmowy.getText().toString();
                   finalOperacja.pozyczka.kodKlienta = finalOperacja.klient.kod;
               }
               // The loan's guid, when present, becomes the operation's guid; otherwise the Wplata
               // keeps whatever guid it was created with.
               if (finalOperacja.pozyczka.guid != null) {
                   finalOperacja.guid = finalOperacja.pozyczka.guid;
               }
           } else if (item.getObj() instanceof Wierzytelnosc) {
               finalOperacja.wierzytelnosc = (Wierzytelnosc) item.getObj();
               // A receivable's company is written into the placeholder loan, and its contract
               // number is blanked. isOperacjaOK then finds idWierzytelnosc set and skips the
               // contract-number rule.
               finalOperacja.pozyczka.idFirma = finalOperacja.wierzytelnosc.idFirma;
               finalOperacja.pozyczka.numerUmowy = "";

               if (finalOperacja.wierzytelnosc.getPozyczka().idProdukt != null && finalOperacja.wierzytelnosc.getMeta().mozliwaZmianaHarmonogramu) {
                   finalOperacja.zmienHarmonogram = !(changeHarmonogramSelector.indexOfChild(
                           findViewById(changeHarmonogramSelector.getCheckedRadioButtonId())) == 1);
               }
               if (finalOperacja.wierzytelnosc.guid != null) {
                   finalOperacja.guid = finalOperacja.wierzytelnosc.guid;
               }
           } else if (item.getObj() instanceof Leasing) {
               Leasing obj = (Leasing) item.getObj();
               if (obj.mozliwaZmianaHarmonogramu) {
                   finalOperacja.zmienHarmonogram = !(changeHarmonogramSelector.indexOfChild(
                           findViewById(changeHarmonogramSelector.getCheckedRadioButtonId())) == 1);
               }
               // The installment state was set by drawTree's radio buttons. Neither full nor
               // minimal repayment means a regular installment or a deferral, sent as a Wplata;
               // otherwise the leasing is closed with its own operation type.
               RataLeasinguSplacana rataSplacana = obj.getRataSplacana();
               if (!rataSplacana.splataCalkowita && !rataSplacana.splataMinimalna) { // zwykla rata lub odroczenie
                   finalOperacja.leasing = obj;
                   finalOperacja.klient = klient;
                   finalOperacja.pozyczka.idFirma = finalOperacja.leasing.idFirma;
                   finalOperacja.guid = finalOperacja.leasing.guid;
                   finalOperacja.odroczenie = rataSplacana.odroczenie;
                   finalOperacja.aml = new AmlInfoType();
                   finalOperacja.aml.rodzaj = "WPLATA";
                   finalOperacja.aml.dataOperacji = Utils.now();
                   finalOperacja.aml.tresc = amlTresc;
                   finalOperacja.kwotaWplaty = editKwota.getText().toString().replace(",", ".");
                   // The payment is tied to the specific installment whose options were shown in
                   // the tree.
                   finalOperacja.idRataLeasingu = rataSplacana.getRata().idRataLeasingu;
                   if (isOperacjaOK(finalOperacja)) {
                       try {
                           // The receipt is built first. When the schedule changes, or a deferral
                           // is chosen, an annex is generated, its content is appended to the
                           // receipt's print text, and the font size is lowered to 1 for the
                           // longer printout.
                           StringBuilder aneksyContent = new StringBuilder();
                           PotwierdzenieWplatyNaLeasingWydruk paragon = new PotwierdzenieWplatyNaLeasingWydruk(finalOperacja);
                           paragon.decorate();
                           finalOperacja.paragon = paragon.getParagon();
                           if (finalOperacja.zmienHarmonogram) {
                               AneksUmowyLeasinguZwrotnego gen = new AneksUmowyLeasinguZwrotnego(finalOperacja.leasing);
                               gen.decorate();
                               finalOperacja.aneks = gen.getParagon();
                               aneksyContent.append(gen.getContent());
                               paragon.appendPrintContent(aneksyContent);
                               if (aneksyContent.length() > 0) paragon.setFontSize(1);
                           } else if (finalOperacja.odroczenie) {
                               AnkesUmowyLeasinguOdroczenie gen = new AnkesUmowyLeasinguOdroczenie(finalOperacja.leasing);
                               gen.decorate();
                               finalOperacja.aneks = gen.getParagon();
                               aneksyContent.append(gen.getContent());
                               paragon.appendPrintContent(aneksyContent);
                               if (aneksyContent.length() > 0) paragon.setFontSize(1);
                           }
                           // Registering before printing marks the Wplata as sent. Any later
                           // validation of the same object reports it as already registered.
                           registerOperation(finalOperacja);
                           paragon.print(this);
                       } catch (Throwable ex) {
                           Telemetry.telemetryException("WplataActivityLeasing", ex);
                           showAlert(ex.getMessage());
                       }
                   }
               } else {
                   // Full or minimal repayment closes the leasing. The amount is parsed here,
                   // before validation, so text that is not a number throws and reaches the outer
                   // catch, whose alert closes the screen.
                   CloseLeasingOperacja finalLeasingZamkniecie = new CloseLeasingOperacja();
                   // Leasing zamknięciowa
                   finalLeasingZamkniecie.aml = new AmlInfoType();
                   finalLeasingZamkniecie.aml.rodzaj = "WPLATA";
                   finalLeasingZamkniecie.aml.dataOperacji = Utils.now();
                   finalLeasingZamkniecie.aml.tresc = amlTresc;
                   amlTresc = null;
                   SpinnerItemData operacja = (SpinnerItemData) spinnerSelectPozyczka.getSelectedItem();
                   finalLeasingZamkniecie.leasing = (Leasing) operacja.getObj();
                   finalLeasingZamkniecie.kwota = Double.parseDouble(editKwota.getText().toString().replace(",","."));
                   // The closing check demands an amount between the leasing's minimum and maximum
                   // closing amounts.
                   if (isOperacjaOK(finalLeasingZamkniecie)) {
                           try {
                               WplataZamykajacaLeasingWydruk paragon = new WplataZamykajacaLeasingWydruk(finalLeasingZamkniecie);
                               paragon.decorate();
                               finalLeasingZamkniecie.paragon = paragon.getParagon();
                               registerOperation(finalLeasingZamkniecie);
                               paragon.print(this);
                           } catch (Throwable ex) {
                               Telemetry.telemetryException("CityPostActivity", ex);
                               showAlert(ex.getMessage());
                           }
                   }
               }
               // The leasing branch ends the tap here. It never reaches the common AML threshold
               // check or receipt dispatch below.
               return;
           } else if (item.getObj() instanceof PozyczkaFirmowa) {
               PozyczkaFirmowa obj = (PozyczkaFirmowa) item.getObj();
               if (obj.mozliwaZmianaHarmonogramu) {
                   finalOperacja.zmienHarmonogram = !(changeHarmonogramSelector.indexOfChild(
                           findViewById(changeHarmonogramSelector.getCheckedRadioButtonId())) == 1);
               }
               // The company-loan branch follows the leasing branch: a regular installment or
               // deferral goes as a Wplata, and full or minimal repayment goes as a
               // ClosePozyczkaFirmowaOperacja.
               RataPozyczkiFirmowejSplacana rataSplacana = obj.getRataSplacana();
               if (!rataSplacana.splataCalkowita && !rataSplacana.splataMinimalna) { // zwykla rata lub odroczenie
                   finalOperacja.pozyczkaFirmowa = obj;
                   finalOperacja.klient = klient;
                   finalOperacja.pozyczka.idFirma = finalOperacja.pozyczkaFirmowa.idFirma;
                   finalOperacja.guid = finalOperacja.pozyczkaFirmowa.guid;
                   finalOperacja.odroczenie = rataSplacana.odroczenie;
                   finalOperacja.aml = new AmlInfoType();
                   finalOperacja.aml.rodzaj = "WPLATA";
                   finalOperacja.aml.dataOperacji = Utils.now();
                   finalOperacja.aml.tresc = amlTresc;
                   finalOperacja.kwotaWplaty = editKwota.getText().toString().replace(",", ".");
                   finalOperacja.idRataPozyczkiFirmowej = rataSplacana.getRata().idRataPozyczkiFirmowej;
                   if (isOperacjaOK(finalOperacja)) {
                           try {
                               StringBuilder aneksyContent = new StringBuilder();
                               PotwierdzenieWplatyNaPozyczkeFirmowaWydruk paragon = new PotwierdzenieWplatyNaPozyczkeFirmowaWydruk(finalOperacja);
                               paragon.decorate();
                               finalOperacja.paragon = paragon.getParagon();
                               registerOperation(finalOperacja);
                               // Only a schedule change adds an annex for a company loan; a
                               // deferral here prints the receipt alone.
                               if (finalOperacja.zmienHarmonogram) {
                                   AneksUmowyPozyczkiFirmowejZmianaHarmonogramu gen = new AneksUmowyPozyczkiFirmowejZmianaHarmonogramu(finalOperacja.pozyczkaFirmowa);
                                   gen.decorate();
                                   finalOperacja.aneks = gen.getParagon();
                                   aneksyContent.append(gen.getContent());
                                   paragon.appendPrintContent(aneksyContent);
                                   if (aneksyContent.length() > 0) paragon.setFontSize(1);
                               }
                               paragon.print(this);
                           } catch (Throwable ex) {
                               Telemetry.telemetryException("WplataActivityPozyczkaFirmowa", ex);
                               showAlert(ex.getMessage());
                           }
                   }
               } else {
                   // The closing amount is parsed before validation, as in the leasing branch, so
                   // an unparsable amount also ends up in the outer catch.
                   ClosePozyczkaFirmowaOperacja finalLeasingZamkniecie = new ClosePozyczkaFirmowaOperacja();
                   // Pożyczka firmowa zamknięciowa
                   finalLeasingZamkniecie.aml = new AmlInfoType();
                   finalLeasingZamkniecie.aml.rodzaj = "WPLATA";
                   finalLeasingZamkniecie.aml.dataOperacji = Utils.now();
                   finalLeasingZamkniecie.aml.tresc = amlTresc;
                   amlTresc = null;
                   SpinnerItemData operacja = (SpinnerItemData) spinnerSelectPozyczka.getSelectedItem();
                   finalLeasingZamkniecie.pozyczkaFirmowa = (PozyczkaFirmowa) operacja.getObj();
                   finalLeasingZamkniecie.kwota = Double.parseDouble(editKwota.getText().toString().replace(",","."));
                   if (isOperacjaOK(finalLeasingZamkniecie)) {
                           try {
                               WplataZamykajacaPozyczkeFirmowaWydruk paragon = new WplataZamykajacaPozyczkeFirmowaWydruk(finalLeasingZamkniecie);
                               paragon.decorate();
                               finalLeasingZamkniecie.paragon = paragon.getParagon();
                               registerOperation(finalLeasingZamkniecie);
                               paragon.print(this);
                           } catch (Throwable ex) {
                               Telemetry.telemetryException("CityPostActivity", ex);
                               showAlert(ex.getMessage());
                           }
                   }
               }
               // Like leasing, the company-loan branch returns early and skips the AML check and
               // common dispatch.
               return;
           } else if (item.getObj() instanceof Usluga) {
               // Usluga
               finalOperacja.usluga = (Usluga) item.getObj();
               // For a service, the switch state and the amount are read again, and aml is rebuilt
               // with the text copied before the field was cleared.
               finalOperacja.splacona = switchSplacona.isChecked();
               finalOperacja.kwotaWplaty = editKwota.getText().toString().replace(",", ".");
               finalOperacja.aml.tresc = "n/d";
               finalOperacja.pozyczka.idFirma = finalOperacja.usluga.idFirma.toString();
               finalOperacja.aml = new AmlInfoType();
               finalOperacja.aml.rodzaj = "WPLATA";
               finalOperacja.aml.dataOperacji = Utils.now();
               finalOperacja.aml.tresc = trescAml;
                // A schedule change is only offered when the service has a leasing that allows it,
                // matching the condition the selection listener used to show the selector.
                if(finalOperacja.usluga.haveLeasing() && finalOperacja.usluga.getLeasing().mozliwaZmianaHarmonogramu) {
                    finalOperacja.zmienHarmonogram = !(changeHarmonogramSelector.indexOfChild(
                            findViewById(changeHarmonogramSelector.getCheckedRadioButtonId())) == 1);
                }
            } else if (item.getObj() instanceof Abonament) {
               // Abonament
               finalOperacja.abonament = (Abonament) item.getObj();
               // Subscription payments are never marked as repaid, whatever the switch shows.
               finalOperacja.splacona = false;
               finalOperacja.kwotaWplaty = editKwota.getText().toString().replace(",", ".");
               finalOperacja.aml.tresc = "n/d";
               finalOperacja.pozyczka.idFirma = finalOperacja.abonament.idFirma.toString();
               finalOperacja.aml = new AmlInfoType();
               finalOperacja.aml.rodzaj = "WPLATA";
               finalOperacja.aml.dataOperacji = Utils.now();
               finalOperacja.aml.tresc = trescAml;
           } else if(item.getObj() instanceof Lombardowa) {
               Lombardowa obj = (Lombardowa)item.getObj();
               finalOperacja.lombardowa = obj;
               // A pawn payment can carry a schedule change when its metadata allows it; the
               // selector result is read the same way as for the other products.
               if(finalOperacja.lombardowa.getMeta().mozliwaZmianaHarmonogramu) {
                   finalOperacja.zmienHarmonogram = !(changeHarmonogramSelector.indexOfChild(
                           findViewById(changeHarmonogramSelector.getCheckedRadioButtonId())) == 1);
               }
               finalOperacja.splacona = false;
               finalOperacja.kwotaWplaty = editKwota.getText().toString().replace(",", ".");
               finalOperacja.aml.tresc = "n/d";
               finalOperacja.pozyczka.idFirma = finalOperacja.lombardowa.idFirma.toString();
               finalOperacja.aml = new AmlInfoType();
               finalOperacja.aml.rodzaj = "WPLATA";
               finalOperacja.aml.dataOperacji = Utils.now();
               finalOperacja.aml.tresc = trescAml;
           }
           else throw new Exception("CB:20001 Błąd utworzenia obiektu pożyczki");
           if(isOperacjaOK(finalOperacja)) {
                // When the AML setting is "true", the amount is at least 4000 and no AML text was
                // collected, the AML screen opens and nothing is sent. 4000.00 triggers this and
                // 3999.99 does not. The next tap uses the returned text.
                if(UstawienieDAO.get("AML").wartosc.equals("true") && (Double.parseDouble(finalOperacja.kwotaWplaty) >= 4000)
                    && finalOperacja.aml.tresc == null ) {
                        // AML wlaczone i brak tresci - najpierw procedura AML
                        startActivityForResult(new Intent(this, AmlWplataActivity.class), 2);
                        return;
               }
               // The receipt is chosen by the first non-placeholder slot in this order: service
               // (idUsluga not 0), receivable, subscription, pawn, and otherwise the loan receipt.
               if (!finalOperacja.usluga.idUsluga.equals(0)) {
                   try {
                       StringBuilder aneksyContent = new StringBuilder();
                       // Nothing paid yet on the service marks its first payment. Its invoices,
                       // plus an annex when the schedule changes, are added to the printout.
                       if(finalOperacja.usluga.kwotaBruttoZaplacona.equals(0.0)) {
                           // USTAW numer umowy i data platnosci faktur i pobierz numery faktur
                           for (final Faktura faktura: finalOperacja.usluga.getFaktury()) {
                               // An invoice without a number first gets one from the server. Its
                               // response handler prints it as a separate document, and continue
                               // keeps it out of the combined receipt content.
                               if(faktura.numerFaktury == null) {
                                   new CobradorApi2Client().nadajNumerFakturze(faktura, new ResponseHandler() {
                                       @Override
                                       public void handleResponse(ResponseInfo info) {
                                           try {
                                               // The server's issue date also becomes the payment
                                               // date and the sale date. The invoice is saved with
                                               // its new number before printing. A response that
                                               // cannot be parsed leaves the invoice unprinted.
                                               JSONObject json = new JSONObject(info.response);
                                               faktura.numerFaktury = json.getString("numerFaktury");
                                               faktura.dataWystawienia = json.getString("dataWystawienia");
                                               faktura.dataPlatnosci = faktura.dataWystawienia;
                                               FakturaDAO.save(faktura);
                                               faktura.setNumerUmowy(finalOperacja.usluga.getLeasing().numerUmowy);
                                               faktura.setDataSprzedazy(faktura.dataWystawienia);
                                               FakturaWydruk f = new FakturaWydruk(faktura);
                                               f.setDuplikat(finalOperacja.usluga.fakturaPrzyWyplacie);
                                               f.decorate();
                                               f.setFontSize(1);
                                               f.print(WplataActivity.this);
                                           } catch (JSONException e) {
                                           }
                                       }
                                       @Override
                                       public void handleException(ResponseInfo info) {
                                           // faktury nie beda wydrukowane, bo nie są dostępne numery
                                           throw new RuntimeException("Nie można pobrać numeru faktury, wydruk dokumentów nie jest możliwy");
                                       }
                                   });
                                   continue;
                               } else {
                                   // Invoices that already have a number take the contract number
                                   // and use the leasing's grant date as the sale date, then their
                                   // content is appended to the receipt.
                                   faktura.setNumerUmowy(finalOperacja.usluga.getLeasing().numerUmowy);
                                   faktura.setDataSprzedazy(finalOperacja.usluga.getLeasing().dataUdzielenia);
                               }
                               FakturaWydruk f = new FakturaWydruk(faktura);
                               f.setDuplikat(finalOperacja.usluga.fakturaPrzyWyplacie);
                               f.decorate();
                               aneksyContent.append(f.getContent());
                           }
                           // The annex for a schedule change is appended after the invoices, in
                           // the same combined content.
                           if(finalOperacja.zmienHarmonogram) {
                               AneksUmowyLeasinguZwrotnego gen = new AneksUmowyLeasinguZwrotnego(finalOperacja.usluga.getLeasing());
                               gen.decorate();
                               aneksyContent.append(gen.getContent());
                           }
                       }
                       // The receipt is registered before its appended content is printed, so the
                       // operation is marked sent even if printing fails in the catch below.
                       PotwierdzenieWplatyNaIstniejacaUsluge paragon = new PotwierdzenieWplatyNaIstniejacaUsluge(finalOperacja);
                       paragon.decorate();
                       finalOperacja.paragon = paragon.getParagon();
                       registerOperation(finalOperacja);
                       paragon.appendPrintContent(aneksyContent);
                       paragon.print(this);
                   } catch (Throwable ex) {
                       Telemetry.telemetryException("WplataActivity", ex);
                       showAlert(ex.getMessage());
                   }
               } else if(!finalOperacja.wierzytelnosc.idWierzytelnosc.equals("")) {
                   PotwierdzenieWplatyNaWierzytelnosc paragon = new PotwierdzenieWplatyNaWierzytelnosc(finalOperacja);
                   paragon.decorate();
                   finalOperacja.paragon = paragon.getParagon();
                   registerOperation(finalOperacja);
                   paragon.print(this);
               } else if(finalOperacja.abonament.idAbonament != 0) {
                   PotwierdzenieWplatyNaAbonament paragon = new PotwierdzenieWplatyNaAbonament(finalOperacja);
                   paragon.decorate();
                   finalOperacja.paragon = paragon.getParagon();
                   registerOperation(finalOperacja);
                   paragon.print(this);
               } else if(finalOperacja.lombardowa.idLombardowa != 0){
                   PotwierdzenieWplatyNaLombard paragon = new PotwierdzenieWplatyNaLombard(finalOperacja);
                   paragon.decorate();
                   finalOperacja.paragon = paragon.getParagon();
                   registerOperation(finalOperacja);
                   paragon.print(this);
               } else {
                   PotwierdzenieWplatyNaPozyczke paragon = new PotwierdzenieWplatyNaPozyczke(finalOperacja);
                   paragon.decorate();
                   finalOperacja.paragon = paragon.getParagon();
                   registerOperation(finalOperacja);
                   paragon.print(this);
               }
           }
       } catch (Throwable ex) {
           Telemetry.telemetryException("WplataActivity", ex);
           showAlert(ex.getMessage());
       }
    }

    /**
     * Marks the operation as sent before handing it to the API client, which isOperacjaOK checks
     * to refuse a second registration of the same object.
     */
    private void registerOperation(Wplata operacja) {
        operacja.isSended = true;
        new CobradorApiClient().wplata(operacja);
    }

    /**
     * Returns true only when the user is logged in, the payment is not yet sent, a free payment
     * has a contract number and a company, the amount parses above 0 and within the product's
     * limit, and a visible schedule selector has a choice. Field errors keep the screen open; the
     * login and already-sent alerts close it.
     */
    protected Boolean isOperacjaOK(Wplata operacja) {
        Boolean operacjaOK = false;
        if (!Uzytkownik.isLogIn()) showAlert(getResources().getString(R.string.not_logged_in));
        else if(operacja.isSended) showAlert("Wpłata została już zarejestrowana w systemie centralnym.");
        else {
            // True when no slot holds a real product. That happens only for a free payment, which
            // must then name a contract and a company.
            Boolean czyInnaNizUmowa = operacja.pozyczka.idPozyczka.equals("") &&
                    operacja.wierzytelnosc.idWierzytelnosc.equals("") &&
                    operacja.leasing.idLeasing.equals("") &&
                    operacja.usluga.idUsluga.equals(0) &&
                    operacja.abonament.idAbonament.equals(0L) &&
                    operacja.lombardowa.idLombardowa.equals(0L);
            if (czyInnaNizUmowa && operacja.pozyczka.numerUmowy.equals("")) {
                editNumerUmowy.setError("Numer umowy jest wymagany, jeżeli nie wskazano pożyczki / wierzytelności");
                editNumerUmowy.requestFocus();
            } else if (czyInnaNizUmowa && operacja.pozyczka.idFirma.equals("")) {
                editNumerUmowy.setError("Wybranie firmy jest wymagane, jeżeli nie wskazano pożyczki / wierzytelności");
                editNumerUmowy.requestFocus();
            } else {
                // Checking the payment amount (it should be a number, > 0 and within the limit)
                try {
                    if (Double.parseDouble(operacja.kwotaWplaty) <= 0) {
                        editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                        editKwota.requestFocus();

                    } else {
                        // The limit comes from the first slot that holds a real id, in the order
                        // shown. For example, a receivable with kwota "250.00" rejects 300 as too
                        // much, while a free payment keeps this practically unlimited value.
                        double limitKwotyRaty = 999999999999.0; // praktycznie brak limitu
                        if (!operacja.pozyczka.idPozyczka.equals("")) limitKwotyRaty = operacja.pozyczka.getMaxWplataNaDzis();
                        else if (!operacja.wierzytelnosc.idWierzytelnosc.equals("")) limitKwotyRaty = Double.parseDouble(operacja.wierzytelnosc.kwota);
                        else if (!operacja.usluga.idUsluga.equals(0)) limitKwotyRaty = operacja.usluga.kwotaBruttoPozostalo;
                        else if (!operacja.leasing.idLeasing.equals("")) limitKwotyRaty = Double.parseDouble(operacja.leasing.pozostaloDoSplacenia);
                        else if (!operacja.abonament.idAbonament.equals(0L)) limitKwotyRaty = operacja.abonament.pozostaloDoZaplacenia;
                        else if (!operacja.lombardowa.idLombardowa.equals(0L)) limitKwotyRaty = operacja.lombardowa.pozostaloDoZaplacenia;

                        if (Double.parseDouble(operacja.kwotaWplaty) > limitKwotyRaty) {
                            editKwota.setError(getResources().getString(R.string.cashin_amount_too_much));
                            editKwota.requestFocus();
                        } else {
                            operacjaOK = true;
                        }
                    }
                } catch (NumberFormatException exNumber) {
                    editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                    editKwota.requestFocus();
                }
            }
            // A visible selector with no checked button gives index -1. That blocks sending with a
            // message dialog, which, unlike showAlert, leaves the screen open.
            if(operacjaOK && changeHarmonogramSelector.getVisibility() == View.VISIBLE) {
                if(changeHarmonogramSelector.indexOfChild(findViewById(changeHarmonogramSelector.getCheckedRadioButtonId())) == -1){
                    operacjaOK = false;
                    showMeessage(getResources().getString(R.string.okresl_harmonogram_m6));
                }
            }
        }
        return operacjaOK;
    }

    /**
     * Overload for leasing closure; like the Wplata version, it marks the operation sent before
     * calling the API.
     */
    private void registerOperation(final CloseLeasingOperacja operacja) {
        operacja.isSended = true;
        new CobradorApiClient().closeLeasing(operacja);
    }

    private void registerOperation(final ClosePozyczkaFirmowaOperacja operacja) {
        operacja.isSended = true;
        new CobradorApiClient().closePozyczkaFirmowa(operacja);
    }

    /**
     * Accepts a closing amount only inside the leasing's closing range. With a minimum of 1000 and
     * a maximum of 1500, 999 is rejected, while 1200 and 1500 pass. Amount errors go on the amount
     * field; login and already-sent cases use showAlert.
     */
    protected Boolean isOperacjaOK(CloseLeasingOperacja operacja) {
        Boolean operacjaOK = false;
        if (!Uzytkownik.isLogIn()) showAlert(getResources().getString(R.string.not_logged_in));
        else if(operacja.isSended) showAlert("Wpłata została już zarejestrowana w systemie centralnym.");
        else{
            try {
                if (operacja.kwota <= 0) {
                    editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                    editKwota.requestFocus();

                } else if (operacja.kwota < operacja.leasing.minKwotaZamkniecia) {
                    editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                    editKwota.requestFocus();
                } else if (operacja.kwota > operacja.leasing.maxKwotaZamkniecia) {
                    editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                    editKwota.requestFocus();
                } else {
                    operacjaOK = true;
                }
                return operacjaOK;
            } catch (NumberFormatException ex) {
                editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                editKwota.requestFocus();
                return operacjaOK;
            }
        }
        return operacjaOK;
    }

    /**
     * Same range check as for leasing closure, using the company loan's minimum and maximum
     * closing amounts.
     */
    protected Boolean isOperacjaOK(ClosePozyczkaFirmowaOperacja operacja) {
        Boolean operacjaOK = false;
        if (!Uzytkownik.isLogIn()) showAlert(getResources().getString(R.string.not_logged_in));
        else if(operacja.isSended) showAlert("Wpłata została już zarejestrowana w systemie centralnym.");
        else{
            try {
                if (operacja.kwota <= 0) {
                    editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                    editKwota.requestFocus();

                } else if (operacja.kwota < operacja.pozyczkaFirmowa.minKwotaZamkniecia) {
                    editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                    editKwota.requestFocus();
                } else if (operacja.kwota > operacja.pozyczkaFirmowa.maxKwotaZamkniecia) {
                    editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                    editKwota.requestFocus();
                } else {
                    operacjaOK = true;
                }
                return operacjaOK;
            } catch (NumberFormatException ex) {
                editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                editKwota.requestFocus();
                return operacjaOK;
            }
        }
        return operacjaOK;
    }

    /**
     * Error dialog whose OK button also finishes the activity. Every failure reported through it,
     * including caught exceptions and the already-registered case, therefore ends the payment
     * screen.
     */
    private void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert );
        builder.setTitle("Alert");
        builder.setMessage(msg);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                WplataActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Same dialog as showAlert, but OK only dismisses it, so the operator can correct the form.
     */
    private void showMeessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert );
        builder.setTitle("Alert");
        builder.setMessage(msg);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

// RysujDrzewo
    public void drawTree(Leasing leasingParam){    //TODO: ZWRZUC TO NA WIDOK (LEASING MODEL- OPERACJA!!!
        //drzewo skladowych
        layoutSkladoweRatyLeasingu.setVisibility(View.VISIBLE);
        // A fresh panel for deferral components is made on each call. Together with removeAllViews
        // below, this means every redraw rebuilds the whole tree from the flags kept in the
        // installment object.
        LinearLayout skladoweOdroczeniaLL = new LinearLayout(getBaseContext());
        LinearLayout firstInstallmentResponseLL = findViewById(R.id.pierwsza_rata_leasingu);
        // The previous radio group is removed, so repeated redraws replace the tree instead of
        // stacking copies.
        firstInstallmentResponseLL.removeAllViews();
        try {
            // The installment object is the shared state: the radio and checkbox listeners write
            // its flags, and onClickSendWplata later reads splataCalkowita, splataMinimalna and
            // odroczenie from it.
            final RataLeasinguSplacana rataLeasingu = leasingParam.getRataSplacana();

            // TRUE = są składowe odroczenia, a z raty nic jeszcze nie zapłacono
            final boolean saSkladoweOdroczeniaDoZaplacenia = (((rataLeasingu.getSkladoweOdroczenia().size() != 0) && (rataLeasingu.getRata().kwotaZaplacona == 0)));

            final RadioGroup firtsInstallmentGroup = new RadioGroup(getBaseContext());
            firstInstallmentResponseLL.addView(firtsInstallmentGroup);

            // ukrywanie senkcji wyboru skladowych odroczenia
            skladoweOdroczeniaLL.removeAllViews();
            // The component checkboxes are visible only while the installment is in deferral mode.
            skladoweOdroczeniaLL.setVisibility(rataLeasingu.odroczenie ? View.VISIBLE : View.GONE);

            firtsInstallmentGroup.setVisibility(View.VISIBLE);
            final RadioButton radioButtonSplataCalkowita = new RadioButton(getBaseContext());
            final RadioButton radioButtonSplataMinimalna = new RadioButton(getBaseContext());
            final RadioButton radioButtonRata = new RadioButton(getBaseContext());
            final RadioButton radioButtonOdrocz = new RadioButton(getBaseContext());

            // konstrukcja Layout
            radioButtonRata.setId(View.generateViewId());
            radioButtonRata.setText(
                    String.format("%s (%s) %s", getString(R.string.zaplac),
                            rataLeasingu.getRata().dataPlatnosci, Utils.formatMoney(rataLeasingu.getKwotaRatyRegularnejDoZaplacenia()))
            );
            // Each button's checked state is derived from the flags: regular installment is
            // decision and payed, deferral is decision without payed, and full and minimal
            // repayment have their own flags.
            radioButtonRata.setChecked(rataLeasingu.decision && rataLeasingu.payed);
            radioButtonSplataCalkowita.setId(View.generateViewId());
            radioButtonSplataCalkowita.setText(String.format("%s %s", getString(R.string.splac), Utils.formatMoney(leasingParam.maxKwotaZamkniecia)));
            radioButtonSplataCalkowita.setChecked(rataLeasingu.splataCalkowita);
            radioButtonSplataMinimalna.setId(View.generateViewId());
            radioButtonSplataMinimalna.setText(String.format("%s %s", getString(R.string.splac_minimum), Utils.formatMoney(leasingParam.minKwotaZamkniecia)));
            radioButtonSplataMinimalna.setChecked(rataLeasingu.splataMinimalna);
            firtsInstallmentGroup.addView(radioButtonRata); // doklejenie radio button

            // The deferral button and its component panel are placed between the regular
            // installment and the two closing options.
            if (saSkladoweOdroczeniaDoZaplacenia) {
                radioButtonOdrocz.setId(View.generateViewId());
                radioButtonOdrocz.setText(String.format("%s %s", getString(R.string.odrocz), Utils.formatMoney(rataLeasingu.getSumaSkladowychOdroczeniaDoZaplacenia())));
                radioButtonOdrocz.setChecked(rataLeasingu.decision && !rataLeasingu.payed);
                firtsInstallmentGroup.addView(radioButtonOdrocz);
                firtsInstallmentGroup.addView(skladoweOdroczeniaLL);
            }
            // zawsze pokazane jako możliwe
            firtsInstallmentGroup.addView(radioButtonSplataCalkowita);
            firtsInstallmentGroup.addView(radioButtonSplataMinimalna);
            // The listener is attached only after the buttons were checked while building, so
            // rebuilding does not fire it. Each choice sets one mode, clears the others, writes
            // the amount and redraws the tree.
            firtsInstallmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == radioButtonRata.getId()) {
                        skladoweOdroczeniaLL.setVisibility(View.GONE);
                        rataLeasingu.payed = true;
                        rataLeasingu.decision = true;
                        rataLeasingu.splataMinimalna = false;
                        rataLeasingu.splataCalkowita = false;
                        rataLeasingu.odroczenie = false;
                        // Leaving deferral clears every component's payed flag, so returning to
                        // deferral starts with no components selected.
                        for(SkladowaRatyLeasinguSplacana skladowaDoOdsrocz :rataLeasingu.getSkladoweOdroczenia()) skladowaDoOdsrocz.payed = false;
                        // The next installment is formatted here, but if the selector is shown
                        // without index 1 checked, the standard button is checked and the raw
                        // kwotaNastepnejRaty text replaces it.
                        editKwota.setText(Utils.formatMoney(Double.parseDouble(leasingParam.kwotaNastepnejRaty)));
                        if(leasingParam.mozliwaZmianaHarmonogramu) {
                            lightRagioButton.setText(R.string.leasing_light);
                            standardRadioButton.setText(R.string.leasing_standard);
                            changeHarmonogramSelector.setVisibility(View.VISIBLE);
                            if(! (changeHarmonogramSelector.indexOfChild (findViewById(changeHarmonogramSelector.getCheckedRadioButtonId())) == 1)) {
                                RadioButton rb = findViewById(R.id.cashin_standard);
                                rb.setChecked(true);
                                editKwota.setText(leasingParam.kwotaNastepnejRaty);
                            }
                        }
                    } else if (checkedId == radioButtonSplataCalkowita.getId()) {
                        skladoweOdroczeniaLL.setVisibility(View.GONE);
                        rataLeasingu.payed = false;
                        rataLeasingu.decision = false;
                        rataLeasingu.splataCalkowita = true;
                        rataLeasingu.splataMinimalna = false;
                        rataLeasingu.odroczenie = false;
                        for(SkladowaRatyLeasinguSplacana skladowaDoOdsrocz :rataLeasingu.getSkladoweOdroczenia()) skladowaDoOdsrocz.payed = false;
                        // Full repayment puts the maximum closing amount in the field and hides
                        // the schedule selector, which does not apply to a closing.
                        editKwota.setText(Utils.formatMoney(leasingParam.maxKwotaZamkniecia));
                        changeHarmonogramSelector.setVisibility(View.GONE);
                    } else if (checkedId == radioButtonSplataMinimalna.getId()) {
                        skladoweOdroczeniaLL.setVisibility(View.GONE);
                        rataLeasingu.payed = false;
                        rataLeasingu.decision = false;
                        rataLeasingu.splataCalkowita = false;
                        rataLeasingu.splataMinimalna = true;
                        rataLeasingu.odroczenie = false;
                        for(SkladowaRatyLeasinguSplacana skladowaDoOdsrocz :rataLeasingu.getSkladoweOdroczenia()) skladowaDoOdsrocz.payed = false;
                        // Minimal repayment puts the minimum closing amount in the field; it is a
                        // closing case too, so the send path turns it into a CloseLeasingOperacja.
                        editKwota.setText(Utils.formatMoney(leasingParam.minKwotaZamkniecia));
                        changeHarmonogramSelector.setVisibility(View.GONE);
                    } else if (checkedId == radioButtonOdrocz.getId()){
                        // Choosing deferral keeps the component flags, so earlier ticks survive.
                        // The amount is set on the redraw from the sum of the ticked components.
                        skladoweOdroczeniaLL.setVisibility(View.VISIBLE);
                        rataLeasingu.payed = false;
                        rataLeasingu.decision = true;
                        rataLeasingu.splataMinimalna = false;
                        rataLeasingu.splataCalkowita = false;
                        rataLeasingu.odroczenie = true;
                        Toast.makeText(getBaseContext(), getBaseContext().getString(R.string.wybierz_skladowe_odroczenia), Toast.LENGTH_SHORT).show();
                    }
                    // Redrawing rebuilds the buttons from the flags just written, so the new tree
                    // shows the same choice that was clicked.
                    drawTree(leasingParam);
                }
            });

            // obsluga odklikiwania
            Double sumaDoZaplacenia = 0.0;
            // One checkbox per deferral component, indented by 40 pixels. Ticked components add
            // their required amount: ticking components of 120 and 80 gives 200.00 in the amount
            // field once deferral is checked.
            if(saSkladoweOdroczeniaDoZaplacenia) {
                for(SkladowaRatyLeasinguSplacana skladowaDoOdsrocz : rataLeasingu.getSkladoweOdroczenia()) {
                    CheckBox cb1 = new CheckBox(getBaseContext());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = 40;
                    cb1.setLayoutParams(lp);
                    cb1.setChecked(skladowaDoOdsrocz.payed);
                    if(skladowaDoOdsrocz.payed)
                        sumaDoZaplacenia += skladowaDoOdsrocz.skladowa.kwotaWymagana;
                    cb1.setText( skladowaDoOdsrocz.skladowa.getOpisFormated() );
                    // The listener is attached after the initial check state was set. A tick only
                    // flips that component's flag and redraws, which recomputes the sum.
                    cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            skladowaDoOdsrocz.payed = isChecked;
                            drawTree(leasingParam);
                        }
                    });
                    skladoweOdroczeniaLL.addView(cb1);
                }
                if(firtsInstallmentGroup.getCheckedRadioButtonId() == radioButtonOdrocz.getId()) editKwota.setText( Utils.formatMoney(sumaDoZaplacenia) );
            }
            // On first display no flag is set, so no button is checked and the index is -1.
            // Checking the regular installment fires the listener, which sets payed and decision
            // and redraws once; the redrawn tree finds it checked and stops.
            if(firtsInstallmentGroup.indexOfChild (findViewById(firtsInstallmentGroup.getCheckedRadioButtonId())) == -1) {
                radioButtonRata.setChecked(true);
                editKwota.setText(leasingParam.kwotaNastepnejRaty);
                // When the selector is visible, the standard variant is preselected, so the
                // validation that blocks an empty selection does not fire for a default choice.
                if(changeHarmonogramSelector.getVisibility() == View.VISIBLE) {
                    RadioButton rb = findViewById(R.id.cashin_standard);
                    rb.setChecked(true);
                }
            }
        } catch (Throwable x){
            Telemetry.telemetryException("WplataTree: ", x);
            Log.e("CobradorLog", "Błąd: " + x.getMessage());
            showAlert(x.getMessage());
            x.printStackTrace();
        }
    }
    /**
     * Same tree as drawTree, for a company loan's current installment. It uses the same layout
     * container, option order, flag handling and full rebuild on every click.
     */
    public void drawTreePozyczkFirmowa(PozyczkaFirmowa pozyczkaFirmowa) {    //TODO: ZWRZUC TO NA WIDOK (LEASING MODEL- OPERACJA!!!
        //drzewo skladowych
        layoutSkladoweRatyLeasingu.setVisibility(View.VISIBLE);
        LinearLayout skladoweOdroczeniaLL = new LinearLayout(getBaseContext());
        LinearLayout firstInstallmentResponseLL = findViewById(R.id.pierwsza_rata_leasingu);
        firstInstallmentResponseLL.removeAllViews();
        try {
            // This installment object carries the choice to onClickSendWplata, which sends a
            // ClosePozyczkaFirmowaOperacja for full or minimal repayment and a Wplata otherwise.
            final RataPozyczkiFirmowejSplacana rataPozyczkiFirmowej = pozyczkaFirmowa.getRataSplacana();

            // TRUE = są składowe odroczenia, a z raty nic jeszcze nie zapłacono
            final boolean saSkladoweOdroczeniaDoZaplacenia = (((rataPozyczkiFirmowej.getSkladoweOdroczenia().size() != 0) && (rataPozyczkiFirmowej.getRata().kwotaZaplacona == 0)));

            final RadioGroup firtsInstallmentGroup = new RadioGroup(getBaseContext());
            firstInstallmentResponseLL.addView(firtsInstallmentGroup);

            // ukrywanie senkcji wyboru skladowych odroczenia
            skladoweOdroczeniaLL.removeAllViews();
            skladoweOdroczeniaLL.setVisibility(rataPozyczkiFirmowej.odroczenie ? View.VISIBLE : View.GONE);

            firtsInstallmentGroup.setVisibility(View.VISIBLE);
            final RadioButton radioButtonSplataCalkowita = new RadioButton(getBaseContext());
            final RadioButton radioButtonSplataMinimalna = new RadioButton(getBaseContext());
            final RadioButton radioButtonRata = new RadioButton(getBaseContext());
            final RadioButton radioButtonOdrocz = new RadioButton(getBaseContext());

            // konstrukcja Layout
            radioButtonRata.setId(View.generateViewId());
            radioButtonRata.setText(
                    String.format("%s (%s) %s", getString(R.string.zaplac),
                            rataPozyczkiFirmowej.getRata().dataPlatnosci, Utils.formatMoney(rataPozyczkiFirmowej.getKwotaRatyRegularnejDoZaplacenia()))
            );
            radioButtonRata.setChecked(rataPozyczkiFirmowej.decision && rataPozyczkiFirmowej.payed);
            radioButtonSplataCalkowita.setId(View.generateViewId());
            radioButtonSplataCalkowita.setText(String.format("%s %s", getString(R.string.splac), Utils.formatMoney(pozyczkaFirmowa.maxKwotaZamkniecia)));
            radioButtonSplataCalkowita.setChecked(rataPozyczkiFirmowej.splataCalkowita);
            radioButtonSplataMinimalna.setId(View.generateViewId());
            radioButtonSplataMinimalna.setText(String.format("%s %s", getString(R.string.splac_minimum), Utils.formatMoney(pozyczkaFirmowa.minKwotaZamkniecia)));
            radioButtonSplataMinimalna.setChecked(rataPozyczkiFirmowej.splataMinimalna);
            firtsInstallmentGroup.addView(radioButtonRata); // doklejenie radio button

            if (saSkladoweOdroczeniaDoZaplacenia) {
                radioButtonOdrocz.setId(View.generateViewId());
                radioButtonOdrocz.setText(String.format("%s %s", getString(R.string.odrocz), Utils.formatMoney(rataPozyczkiFirmowej.getSumaSkladowychOdroczeniaDoZaplacenia())));
                radioButtonOdrocz.setChecked(rataPozyczkiFirmowej.decision && !rataPozyczkiFirmowej.payed);
                firtsInstallmentGroup.addView(radioButtonOdrocz);
                firtsInstallmentGroup.addView(skladoweOdroczeniaLL);
            }
            // zawsze pokazane jako możliwe
            firtsInstallmentGroup.addView(radioButtonSplataCalkowita);
            firtsInstallmentGroup.addView(radioButtonSplataMinimalna);
            // Attached after the initial checked states, like in drawTree. Each choice writes one
            // mode into the installment, sets the matching amount and redraws.
            firtsInstallmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == radioButtonRata.getId()) {
                        skladoweOdroczeniaLL.setVisibility(View.GONE);
                        rataPozyczkiFirmowej.payed = true;
                        rataPozyczkiFirmowej.decision = true;
                        rataPozyczkiFirmowej.splataMinimalna = false;
                        rataPozyczkiFirmowej.splataCalkowita = false;
                        rataPozyczkiFirmowej.odroczenie = false;
                        for (SkladowaRatyPozyczkiFirmowejSplacana skladowaDoOdsrocz : rataPozyczkiFirmowej.getSkladoweOdroczenia())
                            skladowaDoOdsrocz.payed = false;
                        // As in drawTree, a selector left without index 1 checked causes the
                        // standard button to be checked and the raw next-installment text to
                        // replace this formatted amount.
                        editKwota.setText(Utils.formatMoney(Double.parseDouble(pozyczkaFirmowa.kwotaNastepnejRaty)));
                        if (pozyczkaFirmowa.mozliwaZmianaHarmonogramu) {
                            lightRagioButton.setText(R.string.leasing_light);
                            standardRadioButton.setText(R.string.leasing_standard);
                            changeHarmonogramSelector.setVisibility(View.VISIBLE);
                            if (!(changeHarmonogramSelector.indexOfChild(findViewById(changeHarmonogramSelector.getCheckedRadioButtonId())) == 1)) {
                                RadioButton rb = findViewById(R.id.cashin_standard);
                                rb.setChecked(true);
                                editKwota.setText(pozyczkaFirmowa.kwotaNastepnejRaty);
                            }
                        }
                    } else if (checkedId == radioButtonSplataCalkowita.getId()) {
                        skladoweOdroczeniaLL.setVisibility(View.GONE);
                        rataPozyczkiFirmowej.payed = false;
                        rataPozyczkiFirmowej.decision = false;
                        rataPozyczkiFirmowej.splataCalkowita = true;
                        rataPozyczkiFirmowej.splataMinimalna = false;
                        rataPozyczkiFirmowej.odroczenie = false;
                        for (SkladowaRatyPozyczkiFirmowejSplacana skladowaDoOdsrocz : rataPozyczkiFirmowej.getSkladoweOdroczenia())
                            skladowaDoOdsrocz.payed = false;
                        editKwota.setText(Utils.formatMoney(pozyczkaFirmowa.maxKwotaZamkniecia));
                        changeHarmonogramSelector.setVisibility(View.GONE);
                    } else if (checkedId == radioButtonSplataMinimalna.getId()) {
                        skladoweOdroczeniaLL.setVisibility(View.GONE);
                        rataPozyczkiFirmowej.payed = false;
                        rataPozyczkiFirmowej.decision = false;
                        rataPozyczkiFirmowej.splataCalkowita = false;
                        rataPozyczkiFirmowej.splataMinimalna = true;
                        rataPozyczkiFirmowej.odroczenie = false;
                        for (SkladowaRatyPozyczkiFirmowejSplacana skladowaDoOdsrocz : rataPozyczkiFirmowej.getSkladoweOdroczenia())
                            skladowaDoOdsrocz.payed = false;
                        editKwota.setText(Utils.formatMoney(pozyczkaFirmowa.minKwotaZamkniecia));
                        changeHarmonogramSelector.setVisibility(View.GONE);
                    } else if (checkedId == radioButtonOdrocz.getId()) {
                        // Deferral keeps the component ticks; the redraw sums the ticked
                        // components into the amount field.
                        skladoweOdroczeniaLL.setVisibility(View.VISIBLE);
                        rataPozyczkiFirmowej.payed = false;
                        rataPozyczkiFirmowej.decision = true;
                        rataPozyczkiFirmowej.splataMinimalna = false;
                        rataPozyczkiFirmowej.splataCalkowita = false;
                        rataPozyczkiFirmowej.odroczenie = true;
                        Toast.makeText(getBaseContext(), getBaseContext().getString(R.string.wybierz_skladowe_odroczenia), Toast.LENGTH_SHORT).show();
                    }
                    drawTreePozyczkFirmowa(pozyczkaFirmowa);
                }
            });

            // obsluga odklikiwania
            Double sumaDoZaplacenia = 0.0;
            // The sum of the ticked components' required amounts becomes the amount only while the
            // deferral button is the checked one.
            if (saSkladoweOdroczeniaDoZaplacenia) {
                for (SkladowaRatyPozyczkiFirmowejSplacana skladowaDoOdsrocz : rataPozyczkiFirmowej.getSkladoweOdroczenia()) {
                    CheckBox cb1 = new CheckBox(getBaseContext());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = 40;
                    cb1.setLayoutParams(lp);
                    cb1.setChecked(skladowaDoOdsrocz.payed);
                    if (skladowaDoOdsrocz.payed)
                        sumaDoZaplacenia += skladowaDoOdsrocz.skladowa.kwotaWymagana;
                    cb1.setText(skladowaDoOdsrocz.skladowa.getOpisFormated());
                    cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            skladowaDoOdsrocz.payed = isChecked;
                            drawTreePozyczkFirmowa(pozyczkaFirmowa);
                        }
                    });
                    skladoweOdroczeniaLL.addView(cb1);
                }
                if (firtsInstallmentGroup.getCheckedRadioButtonId() == radioButtonOdrocz.getId())
                    editKwota.setText(Utils.formatMoney(sumaDoZaplacenia));
            }
            // With no option checked, the regular installment is chosen by default. Its listener
            // stores that choice and redraws once.
            if (firtsInstallmentGroup.indexOfChild(findViewById(firtsInstallmentGroup.getCheckedRadioButtonId())) == -1) {
                radioButtonRata.setChecked(true);
                editKwota.setText(pozyczkaFirmowa.kwotaNastepnejRaty);
                if (changeHarmonogramSelector.getVisibility() == View.VISIBLE) {
                    RadioButton rb = findViewById(R.id.cashin_standard);
                    rb.setChecked(true);
                }
            }
        } catch (Throwable x) {
            Telemetry.telemetryException("WplataTree: ", x);
            Log.e("CobradorLog", "Błąd: " + x.getMessage());
            showAlert(x.getMessage());
            x.printStackTrace();
        }
    }
}
