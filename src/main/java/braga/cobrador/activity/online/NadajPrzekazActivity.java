/*
 * Finds a client by code and lets the user choose one of that client's cash transfers waiting to
 * be sent, dispatch it, print the returned document and close. onClickSearchKlient tries the local
 * KlientDAO first and falls back to CobradorApi2Client when it throws BrakDanychException. Both
 * paths end in checkAndStartForm, which may open the contact verification screen and then calls
 * prepareForm to fill the spinner. The fields hold the widgets and the current klient shared by
 * these steps. Subclasses override initWidgets, prepareForm and onClickPopchnijPrzekaz to reuse
 * the same flow for other transfer actions.
 */
package braga.cobrador.activity.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;
import braga.cobrador.activity.KlientInformacjeKontaktowe;
import braga.cobrador.comm.CobradorApi2Client;
import braga.cobrador.comm.EsbClient;
import braga.cobrador.comm.ResponseHandler;
import braga.cobrador.comm.ResponseInfo;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Klient;
import braga.cobrador.model.PrzekazGotowkowyType;
import braga.cobrador.model.PrzekazListResponse;
import braga.cobrador.model.PrzekazResponse;
import braga.cobrador.print.BTWydruk;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.SpinnerAdapter;
import braga.cobrador.utils.SpinnerItemData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NadajPrzekazActivity extends AppCompatActivity {

    /**
     * Stays null until the first onResume. It is used as the adapter and print context inside the
     * network callbacks.
     */
    Activity context;
    EditText editKodKlienta;
    Spinner przekazy;
    ProgressBar kreciolek;
    Button nadaj;
    /**
     * Set by the search step and read by checkAndStartForm, prepareForm and the subclasses' list
     * requests. It must be non-null before prepareForm runs.
     */
    Klient klient;
    LinearLayout layoutDrugiKrok;
    TextView labelPrzekazow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nadaj_przekaz);
        initWidgets();
    }

    /**
     * Hides the spinner, indicator, button and second-step layout, so at first only the client
     * code field is usable. Subclasses call super first and then change the labels.
     */
    protected void initWidgets() {
        przekazy = findViewById(R.id.nadaj_przekaz_spinner_select_przekaz);
        przekazy.setVisibility(View.GONE);

        kreciolek = findViewById(R.id.nadaj_przekaz_kreciolek);
        kreciolek.setVisibility(View.GONE);

        nadaj = findViewById(R.id.nadaj_przekaz_button);
        nadaj.setVisibility(View.GONE);

        editKodKlienta = findViewById(R.id.nadaj_przekaz_edit_client_code);

        layoutDrugiKrok = findViewById(R.id.nadaj_przekaz_drugi_krok);
        layoutDrugiKrok.setVisibility(View.GONE);

        labelPrzekazow = findViewById(R.id.nadaj_przekaz_label_select_przekaz);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Widgets are bound once in onCreate, so a return from the contact verification screen
        // keeps the second step and the loaded list. The context is set here.
        context = this;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void onClickSearchKlient(View view) {
        // Hiding the second step first keeps a previous client's transfer list out of view while
        // the new search runs.
        layoutDrugiKrok.setVisibility(View.GONE);

        // When ConditionsChecker.checkBase returns false, the search does nothing at all, not even
        // validation of the code.
        if (ConditionsChecker.checkBase(this, this)) {
            try {
                // The code is upper-cased before lookup, so "ab12" and "AB12" search for the same
                // client.
                String kod = editKodKlienta.getText().toString().toUpperCase();
                if (kod.length() == 0) {
                    editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                    editKodKlienta.requestFocus();
                } else {
                    try {
                        // A client found locally skips the network entirely. BrakDanychException
                        // from this call is the signal to ask the remote service instead.
                        klient = KlientDAO.get(kod);

                        checkAndStartForm();

                    } catch (BrakDanychException be) {
                        // pobierz klienta ze zdalnej bazy
                        CobradorApi2Client client = new CobradorApi2Client();
                        client.getKlient(kod, new ResponseHandler() {
                            @Override
                            public void handleResponse(ResponseInfo info) {
                                try {
                                    klient = new Klient();
                                    // The response must be a JSON object with a "klient" object.
                                    // Bad JSON or a missing key raises JSONException, which is
                                    // shown as an error on the code field.
                                    klient.updateFromJSON(new JSONObject(info.response).getJSONObject("klient"));

                                    checkAndStartForm();
                                } catch (JSONException je) {
                                    editKodKlienta.setError(je.getMessage());
                                    editKodKlienta.requestFocus();
                                } catch (Throwable e) {
                                    Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void handleException(ResponseInfo info) {
                                editKodKlienta.setError(info.response);
                                editKodKlienta.requestFocus();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Requires klient to be non-null.
     */
    protected void checkAndStartForm() {
        // wymagana weryfikacja danych kontaktowych ?
        if (klient.czyWymaganaWeryfikacjaDanychKontaktowych()) {
            // przejdz do edycji informacji
            Intent intent = new Intent(this, KlientInformacjeKontaktowe.class);
            Bundle bundle = new Bundle();
            // przekaz klucz klienta
            bundle.putString("kod_klienta", klient.kod);
            intent.putExtras(bundle);
            // Request code 1 launches the verification screen without blocking. prepareForm below
            // runs right away in both branches, so the list loads while that screen is open.
            startActivityForResult(intent, 1);
        }

        prepareForm();
    }

    // przygotowanie listy z przekazami do wysylki
    protected void prepareForm() {
        layoutDrugiKrok.setVisibility(View.VISIBLE);
        kreciolek.setVisibility(View.VISIBLE);

        // Uses the dispatch endpoint. The delivery subclass swaps only this call.
        new EsbClient().getPrzekazyDoNadania(klient, new ResponseHandler() {
            @Override
            public void handleResponse(ResponseInfo info) {
                try {
                    PrzekazListResponse odp = new PrzekazListResponse(info.response);
                    ArrayList<SpinnerItemData> lista = new ArrayList<>();
                    // dodaj dummiego
                    lista.add(new SpinnerItemData(PrzekazGotowkowyType.getDummy(), R.drawable.ic_produkt_other));

                    // lista przekazow
                    for (PrzekazGotowkowyType przekaz : odp.getPrzekazy()) {
                        lista.add(new SpinnerItemData(przekaz, R.drawable.ic_produkt_faktura));
                    }
                    // Relies on context having been set in onResume.
                    przekazy.setAdapter(new SpinnerAdapter(context, R.layout.spinner_image_item, R.id.spinner_item_image_text, lista));

                    przekazy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            // Position 0 is the placeholder entry, so the send button appears only
                            // for real transfers from the response.
                            if (position > 0) {
                                nadaj.setVisibility(View.VISIBLE);
                            } else {
                                nadaj.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            nadaj.setVisibility(View.GONE);
                        }
                    });

                    kreciolek.setVisibility(View.GONE);
                    przekazy.setVisibility(View.VISIBLE);
                } catch (Throwable e) {
                    e.printStackTrace();
                    kreciolek.setVisibility(View.GONE);
                }
            }

            @Override
            public void handleException(ResponseInfo info) {
                kreciolek.setVisibility(View.GONE);
                Log.d("CobradorLog", info.response);
            }
        });
    }

    /**
     * The spinner always holds at least the placeholder once loaded, so a selected item exists
     * when this handler runs after prepareForm.
     */
    public void onClickPopchnijPrzekaz(View view) {
        SpinnerItemData sv = (SpinnerItemData) przekazy.getSelectedItem();
        PrzekazGotowkowyType przekaz = (PrzekazGotowkowyType) sv.getObj();

        // The id test is a second guard beside the button's visibility. A transfer with an id of
        // zero or below only gets the toast.
        if (przekaz.idPrzekaz > 0) {
            EsbClient client = new EsbClient();
            client.nadajPrzekaz(przekaz, new ResponseHandler() {
                @Override
                public void handleResponse(ResponseInfo info) {
                    try {
                        PrzekazResponse odp = new PrzekazResponse(info.response);

                        // wydrukuj dokument
                        if (odp.wydruk != null) {

                            BTWydruk wydruk = new BTWydruk() {
                                @Override
                                public void decorate() {
                                    setContent(odp.wydruk);
                                }
                            };
                            wydruk.decorate();
                            wydruk.print(context);
                        }

                        // zamknij aktywnosc
                        finish();
                    } catch(Throwable e) {
                        // The screen stays open after a parse failure, keeping the selection for a
                        // retry.
                        Log.d("CobradorLog", e.getMessage() + "\n" + e.getStackTrace());
                        Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void handleException(ResponseInfo info) {
                    // Server-side errors are shown to the user as the raw response text.
                    Log.d("CobradorLog", info.response);
                    Toast.makeText(getBaseContext(), info.response, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(getBaseContext(), "Nic nie wybrano", Toast.LENGTH_LONG).show();
        }
    }
}
