/*
 * Registers a money transfer that pays one of a client's zaleglosc entries, in two steps on one
 * screen. onClickSearchKlient fetches the client by code, and prepareForm then fills four spinners
 * whose loaders report back through showSecondStep. The second step appears only once all four
 * have reported. Choosing a zaleglosc or product calls pokazWycene, which asks EsbClient for a
 * price and fills the fee field; every edit of that field reruns policzRabat for live feedback.
 * onClickZarejestrujPrzekazy checks the form with isDaneOK, builds a ZarejestrujPrzekazRequest
 * from the shared fields klient, zaleglosc and the spinner selections, sends it, prints any
 * returned printout and closes.
 */
package braga.cobrador.activity.online;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.MainActivity;
import braga.cobrador.R;
import braga.cobrador.comm.CobradorApi2Client;
import braga.cobrador.comm.EsbClient;
import braga.cobrador.comm.ResponseHandler;
import braga.cobrador.comm.ResponseInfo;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.model.Klient;
import braga.cobrador.model.OddzialType;
import braga.cobrador.model.ProduktPrzekazuType;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Zaleglosc;
import braga.cobrador.model.ZarejestrujPrzekazResponse;
import braga.cobrador.model.ops.ZarejestrujPrzekazRequest;
import braga.cobrador.print.BTWydruk;
import braga.cobrador.store.ClientArtefacts;
import braga.cobrador.utils.Callback;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.SpinnerItemData;
import braga.cobrador.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Widgets are bound in initWidgets from onResume, not in onCreate, so the form is reset each time
 * the screen resumes unless amlTresc holds a value.
 */
public class PrzekazActivity extends AppCompatActivity {

    ProgressBar kreciolek;
    LinearLayout layoutDrugiKrok;
    EditText editKodKlienta;
    EditText editKwota;
    Spinner oddzialyNadawcze;
    Spinner oddzialyOddawcze;
    Spinner zaleglosci;
    Spinner produkty;
    Klient klient;
    Zaleglosc zaleglosc;
    /**
     * One flag per list loaded in prepareForm: 0 zaleglosci, 1 oddzialyNadawcze, 2
     * oddzialyOddawcze, 3 produkty. It is recreated as all false on every search, so the second
     * step waits for the new client's lists.
     */
    Boolean[] markers;
    /**
     * SystemClock.elapsedRealtime of the last accepted register tap, used to drop repeat taps
     * within 3 seconds.
     */
    private long mLastClickTime = 0;
    /**
     * Filled only from a request code 2 result and cleared on any change to the fee text. While it
     * is non-null, onResume skips initWidgets, so the filled form survives the return.
     */
    private String amlTresc = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; initWidgets runs from onResume, which follows on first
        // start.
        setContentView(R.layout.activity_przekaz);
    }

    /**
     * Hides the second step and the loading spinner, forces upper case in the client code and
     * wires fee recalculation.
     */
    protected void initWidgets() {
        editKodKlienta = findViewById(R.id.przekaz_edit_client_code);
        editKodKlienta.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        layoutDrugiKrok = findViewById(R.id.przekaz_layout_second_step);
        layoutDrugiKrok.setVisibility(View.GONE);

        editKwota = findViewById(R.id.przekaz_edit_kwota_operacji);
        editKwota.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including the setText calls in pokazWycene, so a freshly
                // priced fee is checked at once.
                policzRabat();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable editable) {
                amlTresc = null;
            }
        });

        oddzialyNadawcze = findViewById(R.id.przekaz_spinner_select_oddzial_nadawczy);
        oddzialyOddawcze = findViewById(R.id.przekaz_spinner_select_oddzial_oddawczy);
        zaleglosci = findViewById(R.id.wybierz_zaleglosc_do_wplaty_przekazem);
        produkty = findViewById(R.id.przekaz_spinner_select_produkt);

        kreciolek = findViewById(R.id.przekaz_kreciolek);
        kreciolek.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android delivers onActivityResult before onResume, so a value stored there is already
        // set when this check runs.
        if(amlTresc==null) {
            initWidgets();
        }
        editKodKlienta.requestFocus();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 cancelled ends the screen, while code 2 with RESULT_OK keeps the "tresc"
        // extra; other codes and results are ignored.
        if(requestCode==1){
            // The screen cannot continue without that result, so it closes.
            if (resultCode==RESULT_CANCELED) {
                Toast.makeText(getBaseContext(), "Nie można kontynuować", Toast.LENGTH_SHORT).show();
                finish();
            }
        }else
        if(requestCode==2){
            if(resultCode==RESULT_OK){
                amlTresc = data.getExtras().getString("tresc");
            }
        }
    }

    public void onClickSearchKlient(View view){
        // Resetting the flags and the selected zaleglosc before the lookup keeps an earlier
        // client's entry from being submitted with a new client.
        markers = new Boolean[]{false, false, false, false};
        zaleglosc = null;
        if (ConditionsChecker.checkBase(this, this)) {
            try {
                // The upper-case filter already applies to typing; this also normalises the text
                // sent to getKlient.
                String code = editKodKlienta.getText().toString().toUpperCase();
                if (code.length() == 0) {
                    editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                    editKodKlienta.requestFocus();
                } else {
                    new CobradorApi2Client().getKlient(code, new ResponseHandler() {
                        @Override
                        public void handleResponse(ResponseInfo responseInfo) {
                            try {
                                // klient is replaced before parsing, so after a failed parse it
                                // holds a fresh, unfilled object.
                                klient = new Klient();
                                JSONObject jResponse = new JSONObject(responseInfo.response);
                                JSONObject jKlient = jResponse.getJSONObject("klient");
                                klient.updateFromJSON(jKlient);
                                // Called only after the client's JSON has parsed, because
                                // prepareForm reads klient.kodPocztowy and klient.idRegion.
                                prepareForm(klient);
                            } catch (JSONException e) {
                                // A malformed or incomplete response shows its parse message on
                                // the code field, so the user can retry the search.
                                editKodKlienta.setError(e.getMessage());
                                editKodKlienta.requestFocus();
                            } catch (Throwable e) {
                                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void handleException(ResponseInfo responseInfo) {
                            // Server-side errors show their response text on the code field
                            // instead of a toast.
                            editKodKlienta.setError(responseInfo.response);
                            editKodKlienta.requestFocus();
                        }
                    });
                }
            } catch (Exception e){
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void prepareForm(Klient klient) {
        // The loading spinner stays visible and the second step hidden until all four loader
        // callbacks have reported through showSecondStep.
        kreciolek.setVisibility(View.VISIBLE);
        layoutDrugiKrok.setVisibility(View.GONE);

        SpinnerAdapter a;
        // The adapter is returned at once and the callback runs when its data is ready; the index
        // passed to showSecondStep must match this list's slot in markers.
        a = ClientArtefacts.getZaleglosci(this,editKodKlienta.getText().toString(), new Callback() {
            @Override
            public void run() {
                showSecondStep(0);
            }
        });
        zaleglosci.setAdapter(a);
        zaleglosci.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 counts as no choice, so zaleglosc becomes null and pokazWycene then
                // only clears the fee.
                zaleglosc = position > 0 ? (Zaleglosc) ((SpinnerItemData) zaleglosci.getSelectedItem()).getObj() : null;
                pokazWycene();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                editKwota.setText("");
                zaleglosc = null;
            }
        });

        // Both branch lists come from the client's postal code but get separate adapters, so the
        // two selections stay independent.
        a = ClientArtefacts.getOddzialy(this,klient.kodPocztowy, new Callback() {
            @Override
            public void run() {
                showSecondStep(1);
            }
        });
        oddzialyNadawcze.setAdapter(a);
        a = ClientArtefacts.getOddzialy(this,klient.kodPocztowy, new Callback() {
            @Override
            public void run() {
                showSecondStep(2);
            }
        });
        oddzialyOddawcze.setAdapter(a);

        a = ClientArtefacts.getProduktyPrzekazow(klient.idRegion.toString(), this, new Callback() {
            @Override
            public void run() {
                showSecondStep(3);
            }
        });
        produkty.setAdapter(a);
        produkty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                pokazWycene();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                editKwota.setText("");
            }
        });
    }

    private void pokazWycene() {
        // Clearing first means that a missing zaleglosc or product id leaves the fee empty, and
        // the text watcher drops amlTresc.
        editKwota.setText(null);

        ProduktPrzekazuType p = (ProduktPrzekazuType) ((SpinnerItemData) produkty.getSelectedItem()).getObj();
        // A price is requested only when both a zaleglosc and a product with an id are selected.
        if (zaleglosc != null && p.idProdukt != null) {
            EsbClient.me().wycen(p.idProdukt, zaleglosc.kwota, new ResponseHandler() {
                @Override
                public void handleResponse(ResponseInfo responseInfo) {
                    try {
                        JSONObject jResponse = new JSONObject(responseInfo.response);
                        if (jResponse.has("cena")) {
                            Double kwota = zaleglosc.kwota;
                            Double oplata = jResponse.getDouble("cena");
                            // The price is kept on the zaleglosc object because policzRabat and
                            // isDaneOK take their range from oplataNaliczona.
                            zaleglosc.oplataNaliczona = oplata;

                            Double razem;
                            // Example: kwota 200 and cena 5 show fee 5 and total 205, but with
                            // deferred payment the fee field shows 0 and the total stays 200,
                            // while the price label still shows 5.
                            if(p.konfiguracja.platnoscOdroczona){
                                razem = zaleglosc.kwota;
                                editKwota.setText(Utils.formatMoney(0d));
                            }else{
                                razem = oplata + zaleglosc.kwota;
                                editKwota.setText(Utils.formatMoney(oplata));
                            }

                            TextView t = findViewById(R.id.przekaz_label_kwota_przekazu);
                            t.setText("Kwota przekazu: "+Utils.formatMoney(kwota));
                            t = findViewById(R.id.przekaz_label_kwota_oplaty_naliczonej);
                            t.setText("Opłata naliczona: "+Utils.formatMoney(oplata));
                            t = findViewById(R.id.przekaz_label_kwota_razem);
                            t.setText("Razem: "+Utils.formatMoney(razem));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void handleException(ResponseInfo responseInfo) {
                    Log.d(responseInfo.response, "CobradorLog");
                    Toast.makeText(getBaseContext(), responseInfo.response, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public void onClickZarejestrujPrzekazy(View view){
        if (ConditionsChecker.checkBase(this, this)) {
            // Taps within 3000 ms of the last accepted one are dropped. The time is stored before
            // validation, so a failed check also blocks a retry for 3 seconds.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 3000){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            try {
                if(isDaneOK()){
                    final ZarejestrujPrzekazRequest request = new ZarejestrujPrzekazRequest();
                    // The client is both the ordering party and the sender, and the recipient is
                    // the company found by the zaleglosc's idFirma.
                    request.zleceniodawca = klient.getKsiazkaAdresowa();
                    request.nadawca = klient.getKsiazkaAdresowa();
                    request.odbiorca = FirmaDAO.get(zaleglosc.idFirma.toString()).getKsiazkaAdresowa();
                    request.idProdukt = ((ProduktPrzekazuType) ((SpinnerItemData) produkty.getSelectedItem()).getObj()).idProdukt;
                    request.kwota = zaleglosc.kwota;
                    request.idKategoria = zaleglosc.idKategoria;
                    request.idObiekt = zaleglosc.idObiekt;
                    request.tytul = "Wpłata na " + zaleglosc.obiektOpis;
                    // The fee sent is the user-editable field value, already range-checked by
                    // isDaneOK, not the priced oplataNaliczona.
                    request.oplata = Double.parseDouble(editKwota.getText().toString());
                    request.oddzialNadawczy = (OddzialType) ((SpinnerItemData) oddzialyNadawcze.getSelectedItem()).getObj();
                    request.oddzialOddawczy = (OddzialType) ((SpinnerItemData) oddzialyOddawcze.getSelectedItem()).getObj();

                    EsbClient.me().zarejestrujPrzekaz(request, new ResponseHandler() {
                        @Override
                        public void handleResponse(ResponseInfo responseInfo) {
                            // On success an optional info toast and printout follow, and the
                            // screen closes even when nothing is printed.
                            ZarejestrujPrzekazResponse res = new ZarejestrujPrzekazResponse(responseInfo.response);

                            if (res.info != null)
                                Toast.makeText(MainActivity.getContext(), res.info, Toast.LENGTH_LONG).show();

                            if (res.wydruk != null) {
                                BTWydruk wydruk = new BTWydruk() {
                                    @Override
                                    public void decorate() {
                                        setContent(res.wydruk);
                                    }
                                };
                                // decorate is called explicitly so the printout holds the response
                                // content before print runs.
                                wydruk.decorate();
                                wydruk.print(MainActivity.getInstance());
                            }
                            finish();
                        }

                        @Override
                        public void handleException(ResponseInfo responseInfo) {
                            Log.d(responseInfo.response, "CobradorLog");
                            Toast.makeText(getBaseContext(), responseInfo.response, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch(Throwable e) {
                // Any failure while building or sending the request is reported to telemetry and
                // shown with showAlert, whose OK closes the screen.
                Telemetry.telemetryException("UslugaActivity", e);
                showAlert(e.getMessage());
            }
        }
    }

    private void policzRabat() {
        // Nothing is checked until a zaleglosc is chosen and the fee field holds text.
        if(zaleglosc!=null) {
            if (editKwota.getText().toString().length() > 0) {
                ProduktPrzekazuType produkt = (ProduktPrzekazuType) ((SpinnerItemData) produkty.getSelectedItem()).getObj();
                // With deferred payment no fee is taken now, so there is no discount or surcharge.
                if (produkt.konfiguracja.platnoscOdroczona) return;
                Double oplata = zaleglosc.oplataNaliczona;
                Double kwota;
                try {
                    kwota = Double.parseDouble(editKwota.getText().toString());
                } catch (NumberFormatException e) {
                    editKwota.setError(getString(R.string.niepoprawna_kwota_oplaty));
                    findViewById(R.id.przekaz_label_kwota_rabat).setVisibility(View.GONE);
                    return;
                }
                // Example: oplata 10, maksymalnyRabat 20, maksymalnaDoplata 10 give min 8 and max
                // 11, so a fee of 9 shows a 10% discount, 10.5 a 5% surcharge, 7 too small and 12
                // too large.
                Double min = oplata - oplata * produkt.konfiguracja.maksymalnyRabat / 100;
                Double max = oplata + oplata * produkt.konfiguracja.maksymalnaDoplata / 100;

                if (kwota < min) {
                    editKwota.setError("Kwota opłaty jest zbyt mała");
                    findViewById(R.id.przekaz_label_kwota_rabat).setVisibility(View.GONE);
                } else if (kwota >= min && kwota < oplata) {
                    // The discount is the fee's shortfall as a percentage of the priced fee, which
                    // is the same scale maksymalnyRabat uses.
                    Double rabat = (1d - kwota / oplata) * 100;
                    if (rabat <= produkt.konfiguracja.maksymalnyRabat) {
                        editKwota.setError(null);
                        ((TextView) findViewById(R.id.przekaz_label_kwota_rabat)).setText("Rabat: " + Utils.formatMoney(rabat) + " %");
                        findViewById(R.id.przekaz_label_kwota_rabat).setVisibility(View.VISIBLE);
                    } else {
                        editKwota.setError("Kwota opłaty jest zbyt mała - min: " + Utils.formatMoney(min));
                        findViewById(R.id.przekaz_label_kwota_rabat).setVisibility(View.GONE);
                    }
                } else if (kwota >= oplata && kwota <= max) {
                    // With a priced fee of 0, min and max are 0, and a fee of 0 gives 0/0 = NaN
                    // here; the comparison below is false, so the "too large" error appears.
                    Double doplata = (kwota / oplata - 1d) * 100;
                    if (doplata <= produkt.konfiguracja.maksymalnaDoplata) {
                        editKwota.setError(null);
                        ((TextView) findViewById(R.id.przekaz_label_kwota_rabat)).setText("Doplata: " + Utils.formatMoney(doplata) + " %");
                        findViewById(R.id.przekaz_label_kwota_rabat).setVisibility(View.VISIBLE);
                    } else {
                        editKwota.setError("Kwota opłaty jest zbyt duża - max: " + Utils.formatMoney(max));
                        findViewById(R.id.przekaz_label_kwota_rabat).setVisibility(View.GONE);
                    }
                } else {
                    // Reached only when the fee is above max.
                    editKwota.setError("Kwota opłaty jest zbyt duża");
                    findViewById(R.id.przekaz_label_kwota_rabat).setVisibility(View.GONE);
                }
            }
        }
    }

    private boolean isDaneOK(){
        // The checks run in order (login, zaleglosc, fee range, both branches, product), and each
        // stops at the first failure and opens the offending control.
        if(!Uzytkownik.isLogIn()) {
            showAlert(getResources().getString(R.string.not_logged_in));
            return false;
        }

        if(zaleglosc==null) {
            showMeessage(getString(R.string.wybierz_zaleglosc_do_wplaty_przekazem));
            zaleglosci.performClick();
            return false;
        }
        ProduktPrzekazuType produkt = (ProduktPrzekazuType) ((SpinnerItemData) produkty.getSelectedItem()).getObj();
        // With deferred payment no fee is taken now: the fee must be 0.
        Double oplata = produkt.konfiguracja.platnoscOdroczona ? 0d : zaleglosc.oplataNaliczona;
        Double kwota;
        try {
            kwota = Double.parseDouble(editKwota.getText().toString());
        } catch (NumberFormatException e) {
            // An empty or unparseable fee is below any minimum, so it is refused as incorrect.
            kwota = -1d;
        }
        // Example: with deferred payment oplata is 0, so min and max are 0 and only a fee of
        // exactly 0 passes.
        Double min = oplata - oplata * produkt.konfiguracja.maksymalnyRabat / 100;
        Double max = oplata + oplata * produkt.konfiguracja.maksymalnaDoplata / 100;
        if(kwota<min) {
            showMeessage(getString(R.string.niepoprawna_kwota_oplaty));
            editKwota.setError(getString(R.string.niepoprawna_kwota_oplaty)+" min: "+Utils.formatMoney(min)+" max: "+Utils.formatMoney(max));
            return false;
        }
        if(kwota>max) {
            showMeessage(getString(R.string.niepoprawna_kwota_oplaty));
            editKwota.setError(getString(R.string.niepoprawna_kwota_oplaty)+" min: "+Utils.formatMoney(min)+" max: "+Utils.formatMoney(max));
            return false;
        }

        // Placeholder entries carry an object whose idOddzial is null; performClick opens the
        // spinner so the user can pick a real branch.
        if(((OddzialType) ((SpinnerItemData) oddzialyNadawcze.getSelectedItem()).getObj()).idOddzial == null){
            showMeessage(getString(R.string.wybierz_oddzial_nadania));
            oddzialyNadawcze.performClick();
            return false;
        }

        if(((OddzialType) ((SpinnerItemData) oddzialyOddawcze.getSelectedItem()).getObj()).idOddzial == null){
            showMeessage(getString(R.string.wybierz_oddzial_doreczenia));
            oddzialyOddawcze.performClick();
            return false;
        }

        // The product's konfiguracja was already read for the fee range above, so here only a
        // missing idProdukt is rejected.
        if(((ProduktPrzekazuType) ((SpinnerItemData) produkty.getSelectedItem()).getObj()).idProdukt == null){
            showMeessage(getString(R.string.wybierz_rodzaj_przekazu));
            produkty.performClick();
            return false;
        }
        return true;
    }

    // Shows the second step once all four lists have finished loading.
    protected void showSecondStep(int i) {
        try {
            // The loop returns at the first flag still false, so only the last of the four
            // callbacks reveals the form.
            markers[i] = true;
            for (int j = 0; j < markers.length; j++) {
                if (markers[j] == false)
                    return;
            }
            kreciolek.setVisibility(View.GONE);
            layoutDrugiKrok.setVisibility(View.VISIBLE);
        } catch(Throwable e){
            Log.d(e.toString(), "CobradorLog");
        }
    }

    /**
     * Used for fatal cases (not logged in, failed registration): dismissing the dialog also closes
     * the screen.
     */
    private void showAlert(String tekst) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(tekst);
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
     * Used for validation messages: dismissing only closes the dialog, so the user can correct the
     * form.
     */
    private void showMeessage(String tekst) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(tekst);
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
