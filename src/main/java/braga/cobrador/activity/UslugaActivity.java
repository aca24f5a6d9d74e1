/*
 * Runs a cash-payment screen for a client's services: the user looks up a client by code, picks a
 * company, ticks which active services to pay and submits an amount. Looking up a client fills a
 * company spinner. Picking a company rebuilds a list of service checkboxes plus, for some
 * leasings, a radio choice of schedule type. Ticking boxes fills the amount with the sum still
 * owed. Sending validates the amount, may first ask for AML text, then builds a receipt and any
 * leasing annexes, registers the payment through the API client and prints.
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
import android.widget.ArrayAdapter;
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

import braga.cobrador.R;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.UslugaDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.AmlInfoType;
import braga.cobrador.model.Firma;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Usluga;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.WplataOgolnaNaUslugi;
import braga.cobrador.model.ZmianaHarmonogramuLeasingu;
import braga.cobrador.print.AneksUmowyLeasinguZwrotnego;
import braga.cobrador.print.PotwierdzenieWplatyUslugi;
import braga.cobrador.store.AvailableCompany;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.Utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Screen state is shared between the click handlers, the spinner listener and the dynamically
 * built checkboxes, so the fields below must stay consistent with what is drawn in the third-step
 * layout.
 */
public class UslugaActivity extends AppCompatActivity {
    EditText editKodKlienta, editKwota;
    LinearLayout layoutDrugiKrok;
    Spinner spinnerSelectFirma;
    /**
     * Placeholder company used until one is chosen in the spinner or drawn directly.
     */
    Firma firma = Firma.getDummy();
    /**
     * Positions here line up with checkedInCheckedBox and with each checkbox tag, so all three
     * must be rebuilt together.
     */
    ArrayList<Usluga> UslugiForKlientFirma;
    Klient klient;
    Date currentTime = Calendar.getInstance().getTime();
    /**
     * One flag per drawn service checkbox; cleared and refilled on every redraw.
     */
    ArrayList<Boolean> checkedInCheckedBox = new ArrayList<Boolean>();
    /**
     * One entry per drawn leasing that allows a schedule change; sent with the payment and read
     * when printing annexes.
     */
    ArrayList<ZmianaHarmonogramuLeasingu> okreslenieZmianHarmonogramuLeasingow;
    /**
     * Time of the last accepted send click, used for a three-second debounce.
     */
    private long mLastClickTime = 0;
    /**
     * AML text returned by the AML form; it is used by only one send attempt and dropped whenever
     * the amount or company changes.
     */
    private String amlTresc = null;
    /**
     * Becomes true after the first registration and is copied into every later payment, so
     * isOperacjaOK refuses a second send from this screen.
     */
    private boolean isSended = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usluga_in);
        initWidgets();
    }

    protected void initWidgets() {
        editKodKlienta = findViewById(R.id.cashin_edit_client_code);
        editKodKlienta.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        layoutDrugiKrok = findViewById(R.id.cashin_layout_second_step);
        layoutDrugiKrok.setVisibility(View.GONE);

        spinnerSelectFirma = findViewById(R.id.cashin_spinner_select_company);

        editKwota = findViewById(R.id.cashin_edit_kwota_operacji);

        editKwota.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the amount, including one made programmatically by ticking a
                // checkbox, discards collected AML text, so a changed amount of 4000 or more asks
                // for it again.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 1) { // zwrot z dostępu do informacji kontaktowych
            // Leaving the contact-data screen without confirming ends this screen too.
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getBaseContext(), "Nie można kontynuować", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == 2) { // zwrot z dostępu do treści z AML
            // Only stores the text; the payment is not resent here, so the user must press send
            // again, and that attempt then skips the AML form.
            if (resultCode == RESULT_OK) {
                amlTresc = intent.getExtras().getString("tresc");
            }
        }
    }


    /**
     * A client code that finds no client is reported on the code field, and any other failure is
     * shown as a toast.
     */
    public void onClickSearchKlient(View v) {

        if (!ConditionsChecker.checkBase(this, this)) {
            return;
        }

        try {
            String kod = editKodKlienta.getText().toString().toUpperCase();
            if (kod.length() != 0) {
                // A BrakDanychException from this lookup lands in the client-not-found branch
                // below.
                klient = KlientDAO.get(kod);
                // The contact check is only requested here. prepareForm still runs immediately,
                // and a cancelled result later finishes the activity.
                if (UstawienieDAO.get("POTWIERDZANIE_DANYCH_KONTAKTOWYCH_KLIENTA").wartosc.equals("true") && klient.czyWymaganaWeryfikacjaDanychKontaktowych()) {
                    Intent intent = new Intent(this, KlientInformacjeKontaktowe.class);
                    Bundle data = new Bundle();
                    data.putString("kod_klienta", klient.kod);
                    intent.putExtras(data);
                    startActivityForResult(intent, 1);
                }
                prepareForm(klient);
            } else {
                editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                editKodKlienta.requestFocus();
            }

        } catch (BrakDanychException bde) {
            editKodKlienta.setError(getResources().getString(R.string.no_client_found));
            editKodKlienta.requestFocus();
        } catch (Exception e) {
            Toast.makeText(this.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears any previously drawn services, shows the second step and offers only companies for
     * which this client has services.
     */
    private void prepareForm(Klient klient) {
        ((LinearLayout) findViewById(R.id.cashin_layout_third_step)).removeAllViews();
        layoutDrugiKrok.setVisibility(View.VISIBLE);
        ArrayAdapter<Firma> adapter = AvailableCompany.getInstance().getAdapterForSpinnerFromKlientHavingUslugi(getBaseContext(), R.layout.spinner_select_item, klient);
        spinnerSelectFirma.setAdapter(adapter);

        // With a single entry there is nothing to choose, so its services are drawn straight away.
        if (adapter.getCount() == 1) {
            drawUslugiForFirma(klient, adapter.getItem(0));
        }
        spinnerSelectFirma.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                editKwota.setText(null);
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing company invalidates AML text collected for the previous amount.
                amlTresc = null;
                firma = (Firma) parent.getItemAtPosition(position);
                // Position above 0 with a real id draws that company's services; position 0 with
                // an empty id is the placeholder and clears the list; the two mismatched cases
                // only blank the amount.
                if (position > 0) {
                    if (firma.idFirma.length() > 0) {
                        drawUslugiForFirma(klient, firma);
                    } else {
                        this.onNothingSelected(parent);
                    }
                } else {
                    if (firma.idFirma.length() == 0) {
                        invalidateDrawUslugi();
                    } else {
                        this.onNothingSelected(parent);
                    }
                }
                editKwota.requestFocus();
            }
        });
    }


    /**
     * Checks run in order: base conditions, debounce, empty amount, isOperacjaOK, AML; any failing
     * step stops the send.
     */
    public void onClickSendWplata(View v) {
        if (!ConditionsChecker.checkBase(this, this)) {
            return;
        }

        // Clicks within 3000 ms of the last accepted one are ignored, e.g. an accepted click at
        // 10000 ms makes one at 12500 ms a no-op; the timestamp is taken even if later validation
        // fails.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();


        // Accepts a decimal comma, so "12,50" parses as 12.5.
        String sKwota = editKwota.getText().toString().replace(",", ".");
        if (sKwota.length() == 0) {
            editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
            editKwota.requestFocus();
            return;
        }
        try {
            WplataOgolnaNaUslugi wplataUslugi = new WplataOgolnaNaUslugi();
            wplataUslugi.isSended = isSended;
            wplataUslugi.dataOperacji = Utils.currentData();
            wplataUslugi.klient = klient;
            wplataUslugi.firma = firma;
            wplataUslugi.kwota = Double.parseDouble(sKwota);
            wplataUslugi.zmienHarmonogram = okreslenieZmianHarmonogramuLeasingow;

            wplataUslugi.aml = new AmlInfoType();
            wplataUslugi.aml.rodzaj = "WPLATA";
            wplataUslugi.aml.dataOperacji = Utils.now();
            wplataUslugi.aml.tresc = amlTresc;
            // Cleared once copied, so the text applies to this attempt only.
            amlTresc = null;

            if (isOperacjaOK(wplataUslugi)) {
                // Reloads active services so the amount check in the next steps and the printed
                // data use current values.
                UslugiForKlientFirma = UslugaDAO.getAllActiveByKlientFirma(klient, firma);

                // With the AML setting on, an amount of 4000 or more without text opens the AML
                // form and stops; 4000.00 triggers it, 3999.99 does not.
                if (UstawienieDAO.get("AML").wartosc.equals("true")) {
                    if (wplataUslugi.kwota >= 4000 && wplataUslugi.aml.tresc == null) {
                        startActivityForResult(new Intent(this, AmlWplataActivity.class), 2);
                        return;
                    }
                }

                // Collects the text of every annex so it is printed after the receipt.
                StringBuilder printContent = new StringBuilder();
                PotwierdzenieWplatyUslugi paragon = new PotwierdzenieWplatyUslugi(wplataUslugi);
                paragon.decorate();
                wplataUslugi.paragon = paragon.getParagon();
                Boolean isZmianaHarmo = false;
                // Leasings set to the light schedule get a printed annex; the rest get an empty
                // Paragon, so every entry carries an aneks when registered.
                for (ZmianaHarmonogramuLeasingu z : wplataUslugi.zmienHarmonogram) {
                    if (z.zmienHarmonogram) {
                        isZmianaHarmo = true;
                        AneksUmowyLeasinguZwrotnego aneks = new AneksUmowyLeasinguZwrotnego(z.leasing);
                        aneks.decorate();
                        z.aneks = aneks.getParagon();
                        printContent.append(aneks.getContent());
                    } else {
                        z.aneks = new Paragon();
                    }
                }
                // Registration happens before printing, and it also sets isSended, blocking a
                // repeat send.
                registerOperation(wplataUslugi);

                paragon.appendPrintContent(printContent);
                paragon.print(this);

                if (isZmianaHarmo) {
                    showMeessage(getResources().getString(R.string.wymus_synchro));
                }
            }
        } catch (Throwable e) {
            Telemetry.telemetryException("UslugaActivity", e);
            showAlert(e.getMessage());
        }
    }

    /**
     * Both the payment and the activity flag are set before the API call, so a later press is
     * refused even if this call throws.
     */
    private void registerOperation(WplataOgolnaNaUslugi wplataUslugi) {
        isSended = wplataUslugi.isSended = true;
        CobradorApiClient client = new CobradorApiClient();
        client.wplataUslugi(wplataUslugi);
    }

    /**
     * Returns false after putting an alert or a field error in front of the user, so callers only
     * need to stop.
     */
    protected Boolean isOperacjaOK(WplataOgolnaNaUslugi w) {
        if (!Uzytkownik.isLogIn()) {
            showAlert(getResources().getString(R.string.not_logged_in));
            return false;
        }

        if (w.isSended) {
            showAlert("Wpłata została już zarejestrowana w systemie centralnym.");
            return false;
        }

        try {
            if (w.kwota <= 0) {
                editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                editKwota.requestFocus();
                return false;
            }
            // The upper limit is the sum of gross amounts of all active services, e.g. services of
            // 300 and 200 allow up to 500, regardless of which boxes are ticked.
            double kwotaNaUslugach = 0;
            for (Usluga u : UslugiForKlientFirma) {
                kwotaNaUslugach += u.kwotaBrutto;
            }
            if (w.kwota > kwotaNaUslugach) {
                editKwota.setError(getResources().getString(R.string.cashin_amount_too_much));
                editKwota.requestFocus();
                return false;
            }
        } catch (NumberFormatException e) {
            editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
            editKwota.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Pressing OK also finishes the activity, so every error shown this way ends the screen.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(message);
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
     * Same dialog as showAlert, but OK only closes the dialog and the screen stays open.
     */
    private void showMeessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Parsing with a ParsePosition returns null on text that does not match the format instead of
     * throwing.
     */
    private Date stringToDate(String aDate, String aFormat) {

        if (aDate == null) return null;
        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat simpledateformat = new SimpleDateFormat(aFormat);
        return simpledateformat.parse(aDate, pos);

    }

    /**
     * Rebuilds the third-step layout for one company: one checkbox per active service and, for
     * leasings that allow it, a label and a two-option radio group.
     */
    public void drawUslugiForFirma(Klient k, Firma f) {
        this.firma = f;
        invalidateDrawUslugi();
        okreslenieZmianHarmonogramuLeasingow = new ArrayList<>();
        int i = 0;
        try {
            UslugiForKlientFirma = UslugaDAO.getAllActiveByKlientFirma(k, f);
            for (final Usluga u : UslugiForKlientFirma) {
                final CheckBox checkBoxUsluga = new CheckBox(getBaseContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                checkBoxUsluga.setLayoutParams(layoutParams);
                // tag = index of the service in UslugiForKlientFirma / checkedInCheckedBox
                checkBoxUsluga.setTag(i);
                checkedInCheckedBox.add(false);
                // Label shows the payment due date and the amount still remaining on that service.
                checkBoxUsluga.setText(String.format("%s (%s) %s", getBaseContext().getString(R.string.zaplac_usluge), u.dataPlatnosci, Utils.formatMoney(u.kwotaBruttoPozostalo)));
                checkBoxUsluga.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton input, boolean checked) {
                        // Recomputes the total from all ticked services, e.g. remaining 120.50 and
                        // 80.00 give 200.50 in the amount field; with none ticked the field is
                        // emptied.
                        checkedInCheckedBox.set((int) checkBoxUsluga.getTag(), checked);
                        Double a = getKwotaDoZaplacenia();
                        if(a>0.0){
                            editKwota.setText(Utils.formatMoney(a));
                            editKwota.setError(null);
                        }else{
                            editKwota.setText("");
                        }
                    }
                });
                ((LinearLayout) findViewById(R.id.cashin_layout_third_step)).addView(checkBoxUsluga);

                // Only leasings that allow a schedule change get a record in
                // okreslenieZmianHarmonogramuLeasingow and a choice on screen.
                if (u.haveLeasing()) {
                    if (u.getLeasing().mozliwaZmianaHarmonogramu) {
                        final ZmianaHarmonogramuLeasingu zmianaHarmonogramuLeasingu = new ZmianaHarmonogramuLeasingu();
                        zmianaHarmonogramuLeasingu.leasing = u.getLeasing();
                        zmianaHarmonogramuLeasingu.zmienHarmonogram = false;
                        okreslenieZmianHarmonogramuLeasingow.add(zmianaHarmonogramuLeasingu);
                        TextView leasingTextView = new TextView(getBaseContext());
                        leasingTextView.setLayoutParams(layoutParams);
                        leasingTextView.setText(String.format("%s %s", getBaseContext().getString(R.string.zmien_harmonogram_leasingu), u.getLeasing().numerUmowy));
                        ((LinearLayout) findViewById(R.id.cashin_layout_third_step)).addView(leasingTextView);
                        final RadioGroup leasingRadioGroupType = new RadioGroup(getBaseContext());
                        LinearLayout.LayoutParams radioGroupLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        radioGroupLayoutParams.leftMargin = 45;
                        LinearLayout.LayoutParams radioButtonsLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        radioButtonsLayoutParams.weight = 5;
                        leasingRadioGroupType.setLayoutParams(radioGroupLayoutParams);
                        leasingRadioGroupType.setOrientation(RadioGroup.HORIZONTAL);
                        final RadioButton leasingLightRagioButton = new RadioButton(getBaseContext());
                        leasingLightRagioButton.setLayoutParams(radioButtonsLayoutParams);
                        leasingLightRagioButton.setText(R.string.leasing_light);
                        leasingRadioGroupType.addView(leasingLightRagioButton);
                        final RadioButton leasingStandardRadioButton = new RadioButton(getBaseContext());
                        leasingStandardRadioButton.setLayoutParams(radioButtonsLayoutParams);
                        leasingStandardRadioButton.setText(R.string.leasing_standard);
                        leasingRadioGroupType.addView(leasingStandardRadioButton);
                        // The record was just created with false, so standard is always the
                        // initial selection.
                        if (zmianaHarmonogramuLeasingu.zmienHarmonogram) {
                            leasingRadioGroupType.check(leasingLightRagioButton.getId());
                        } else {
                            leasingRadioGroupType.check(leasingStandardRadioButton.getId());
                        }

                        leasingRadioGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                // Light means a schedule change, which makes the send step print
                                // an annex for this leasing.
                                zmianaHarmonogramuLeasingu.zmienHarmonogram = (checkedId == leasingLightRagioButton.getId());
                            }
                        });

                        ((LinearLayout) findViewById(R.id.cashin_layout_third_step)).addView(leasingRadioGroupType);
                    }
                }
                // Incremented for every service, leasing or not, so tags keep matching list
                // positions.
                i++;
            }
        } catch (Throwable e) {

            // A failure while building the list is reported and the alert then closes the screen.
            Telemetry.telemetryException("UslugaTree: ", e);
            Log.e("CobradorLog", "Błąd: " + e.getMessage());
            showAlert(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Called before each redraw so old checkboxes, their flags and the amount they produced do not
     * outlive the company they belonged to.
     */
    private void invalidateDrawUslugi() {
        ((LinearLayout) findViewById(R.id.cashin_layout_third_step)).removeAllViews();
        if (checkedInCheckedBox != null)
            checkedInCheckedBox.clear();

        editKwota.setText(null);
    }

    /**
     * Sums the remaining amount of each ticked service, pairing flag positions with
     * UslugiForKlientFirma by index.
     */
    private Double getKwotaDoZaplacenia() {
        double a = 0;
        int i =0;
        for (Boolean b : checkedInCheckedBox) {
            if(b){
                a+=UslugiForKlientFirma.get(i).kwotaBruttoPozostalo;
            }
            i++;
        }
        return a;
    }



}
