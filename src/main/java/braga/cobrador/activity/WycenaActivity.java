/*
 * Runs a product valuation for a client in three steps. The client code is checked through
 * KlientDAO, with the same optional contact-verification screen as other forms. A product search
 * through CobradorApiClient.searchCeneoProduct fills a radio group with the returned entries.
 * Saving sends the checked entry's text and the client code; on success the returned "odp" number
 * and the entry, split on "@" into item and price, become a Wycena printed as a confirmation.
 * Error lists returned by either call are toasted and close the screen. HTTP failures only show a
 * toast and leave the screen open.
 */
package braga.cobrador.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.MainActivity;
import braga.cobrador.R;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Error;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Wycena;
import braga.cobrador.print.PotwierdzenieWyceny;
import braga.cobrador.utils.ConditionsChecker;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class WycenaActivity extends AppCompatActivity {

    EditText editKodKlienta;
    TextView editKlientFullName;
    Klient klient;

    LinearLayout layoutDrugiKrok;
    LinearLayout layoutTrzeciKrok;

    RadioButton radioButton;
    EditText editProduktName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wycena);
        initWidgets();
    }

    @Override
    protected void onResume() {
        super.onResume();

        editKodKlienta.requestFocus();
    }

    /**
     * Called once from onCreate; steps two and three start hidden.
     */
    protected void initWidgets(){

        // The AllCaps filter uppercases typed input; the handlers also uppercase the text before
        // use.
        editKodKlienta = findViewById(R.id.wycena_client_code);
        editKodKlienta.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        layoutDrugiKrok = findViewById(R.id.wycena_layout_second_step);
        layoutDrugiKrok.setVisibility(View.GONE);

        layoutTrzeciKrok = findViewById(R.id.wycena_layout_third_step);
        layoutTrzeciKrok.setVisibility(View.GONE);

        editKlientFullName = findViewById(R.id.wycena_fullname);

        editProduktName = findViewById(R.id.wycena_produkt_code);

    }

    public void onClickSearchKlient(View v)
    {
        // The search does nothing unless ConditionsChecker.checkBase returns true.
        if(ConditionsChecker.checkBase(this, WycenaActivity.this) == true)
        {
            try {

                String kodKlienta = editKodKlienta.getText().toString().toUpperCase();

                if(kodKlienta.length() == 0) {
                    editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                    editKodKlienta.requestFocus();
                }
                else {

                    // A client that is not found surfaces as BrakDanychException and is shown on
                    // the code field.
                    klient = KlientDAO.get(kodKlienta);

                    // check if klient data should be verifed
                    String pierwszyKontakt = UstawienieDAO.get("POTWIERDZANIE_DANYCH_KONTAKTOWYCH_KLIENTA").wartosc;

                    // The verification screen opens only when the setting is exactly "true" and
                    // the client reports that its contact data needs checking.
                    if ((pierwszyKontakt.equals("true")) && (klient.czyWymaganaWeryfikacjaDanychKontaktowych() == true)) {
                        Intent intent = new Intent(this, KlientInformacjeKontaktowe.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("kod_klienta", klient.kod);
                        intent.putExtras(bundle);
                        // No onActivityResult is defined here, so the verification screen's result
                        // does not affect this form.
                        startActivityForResult(intent, 1);
                    }

                    // prepare form for "Wycena"
                    prepareForm(klient);
                }
            }
            catch (BrakDanychException ex)
            {
                editKodKlienta.setError(getResources().getString(R.string.no_client_found));
                editKodKlienta.requestFocus();
            }
            catch (Exception e) {
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //
    // show second step of the form
    //
    private void prepareForm(Klient k)
    {

        // Step two is shown whatever the following checkBase call returns.
        layoutDrugiKrok.setVisibility(View.VISIBLE);

        if (ConditionsChecker.checkBase(this, WycenaActivity.this) == true)
        {
            layoutDrugiKrok.setVisibility(View.VISIBLE);

        }

    }

    public void onClickSearchProdukt(View v)
    {
        final String code = editProduktName.getText().toString().toUpperCase();
        final RadioGroup radioGroup = findViewById(R.id.radioGroup);
        // Results of any previous search are removed before the new request, so stale entries
        // cannot be picked.
        radioGroup.removeAllViews();

        if (editProduktName.getText().length() != 0) {

            final CobradorApiClient cac = new CobradorApiClient();

            // Step three is shown before the response arrives, with an empty radio group until the
            // results are added.
            layoutTrzeciKrok.setVisibility(View.VISIBLE);

            cac.searchCeneoProduct(code, new HttpResponseHandler() {
                @Override
                public void handleResponse(String response) {
                    try {

                        JSONObject jsonObj = new JSONObject(response);
                        // An empty error list is taken as success.
                        ArrayList<Error> errors = Error.importFromJSONObject(jsonObj);


                        if(errors.size() == 0) {

                            // An array keeps each entry whole; the plain-string form "a@1,b@2"
                            // is split on its commas.
                            JSONArray produkty = jsonObj.optJSONArray("produkty");
                            if (produkty == null) produkty = new JSONArray(Arrays.asList(jsonObj.getString("produkty").split(",")));

                            for (int i = 0; i < produkty.length(); i++) {
                                String produkt = produkty.getString(i);

                                System.out.println(produkt);

                                RadioButton btn = new RadioButton(WycenaActivity.this);
                                btn.setText(produkt);
                                // Each button id is its index in the result list, so ids run from
                                // 0 to n-1; onClickSaveProdukt locates the checked button through
                                // this id.
                                btn.setId(i);
                                radioGroup.addView(btn);
                            }
                        }
                        else {
                            String errorMsg = "";
                            for(Error err : errors) {
                                errorMsg += err.description + "\n";
                            }
                            Toast.makeText(MainActivity.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            // A server-reported error toasts every description, one per line, and
                            // closes the screen.
                            WycenaActivity.this.finish();
                        }
                    }
                    catch (Throwable ex)
                    {
                        // A malformed response lands here, and the alert's OK button closes the
                        // activity.
                        showAlert(ex.getMessage());
                    }
                }

                @Override
                public void handleError(int errorCode) {
                    // A transport failure only toasts the code, so the user can search again.
                    Toast.makeText(MainActivity.getContext(), "Błąd wyszukiwania produktu: " + errorCode, Toast.LENGTH_SHORT).show();
                }
            });

        }
        else {
            editProduktName.setError(getResources().getString(R.string.no_product_code));
            editProduktName.requestFocus();
        }
    }

    public void onClickSaveProdukt(View v)
    {
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        final String kod = editKodKlienta.getText().toString().toUpperCase();
        // The button is kept in a field because the response callback reads its text later.
        radioButton = findViewById(radioGroup.getCheckedRadioButtonId());
        if (radioButton != null && radioButton.isChecked()) {
            final CobradorApiClient cac = new CobradorApiClient();


            // The request sends the checked entry's full text together with the client code as
            // read at the moment of the click.
            cac.saveCeneoProduct(radioButton.getText().toString(), kod, new HttpResponseHandler() {
                @Override
                public void handleResponse(String response) {
                    try {

                        JSONObject jsonObj = new JSONObject(response);
                        ArrayList<Error> errors = Error.importFromJSONObject(jsonObj);


                        if(errors.size() == 0) {

                            // The server's "odp" value becomes the valuation number on the
                            // printout.
                            String nrWyceny = jsonObj.getString("odp");

                            // Example: "Lampa@120" gives dane[0] "Lampa" and dane[1] "120". An
                            // entry without "@" has no dane[1], and the resulting exception is
                            // caught below and shown through showAlert.
                            String[] dane = radioButton.getText().toString().split("@");


                            Wycena wycena = new Wycena();
                            wycena.cena = dane[1];
                            wycena.przedmiot = dane[0];
                            wycena.nrwyceny = nrWyceny;

                            PotwierdzenieWyceny pwyc = new PotwierdzenieWyceny(wycena);

                            // The confirmation is decorated before it is printed, as with the debt
                            // receipts.
                            pwyc.decorate();
                            pwyc.print(WycenaActivity.this);

                            Toast.makeText(MainActivity.getContext(), "Wycena zapisana poprawnie", Toast.LENGTH_SHORT).show();

                        }
                        else {
                            String errorMsg = "";
                            for(Error err : errors) {
                                errorMsg += err.description + "\n";
                            }
                            Toast.makeText(MainActivity.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            // Server errors on save close the screen after toasting every
                            // description.
                            WycenaActivity.this.finish();

                        }
                    }
                    catch (Throwable ex)
                    {
                        showAlert(ex.getMessage());
                    }
                }

                @Override
                public void handleError(int errorCode) {
                    // A transport failure on save only toasts the code, leaving the selection in
                    // place for another try.
                    Toast.makeText(MainActivity.getContext(), "Wycena nie została zapisana, błąd: " + errorCode, Toast.LENGTH_SHORT).show();
                }

            });


        }
        else
        {
            // With nothing checked, the error is shown on the product-code field because the radio
            // group has no error display of its own.
            editProduktName.setError(getResources().getString(R.string.no_product_selected));
            editProduktName.requestFocus();
        }
    }

    /**
     * Pressing OK dismisses the dialog and finishes the activity, so every failure routed here
     * ends the valuation screen.
     */
    private void showAlert(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                WycenaActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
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
}
