/*
 * Reuses the dispatch screen's client search and form flow for delivering cash transfers,
 * overriding only the labels, the source of the transfer list and the final request. Once the
 * parent has found a client and called prepareForm, this class loads the transfers waiting for
 * delivery into the spinner. onClickPopchnijPrzekaz then sends the chosen transfer through
 * doreczPrzekaz, prints any returned document through BTWydruk and closes the screen. The widgets,
 * the client and the context are fields inherited from NadajPrzekazActivity.
 */
package braga.cobrador.activity.online;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import braga.cobrador.R;
import braga.cobrador.comm.EsbClient;
import braga.cobrador.comm.ResponseHandler;
import braga.cobrador.comm.ResponseInfo;
import braga.cobrador.model.PrzekazGotowkowyType;
import braga.cobrador.model.PrzekazListResponse;
import braga.cobrador.model.PrzekazResponse;
import braga.cobrador.print.BTWydruk;
import braga.cobrador.utils.SpinnerAdapter;
import braga.cobrador.utils.SpinnerItemData;

import java.util.ArrayList;

public class DoreczPrzekazActivity extends NadajPrzekazActivity {

    @Override
    protected void initWidgets() {
        super.initWidgets();
        // Runs after super so these labels replace the parent's dispatch texts.
        nadaj.setText(R.string.dorecz);
        labelPrzekazow.setText(R.string.wybierz_przekaz_do_doreczenia);
    }

    /**
     * Called by the parent's checkAndStartForm once klient is set. It matches the parent's version
     * except that the list comes from getPrzekazyDoDoreczenia.
     */
    @Override
    protected void prepareForm() {
        // The second step and the progress indicator are shown before the request, so the user
        // sees loading until one of the callbacks hides the indicator.
        layoutDrugiKrok.setVisibility(View.VISIBLE);
        kreciolek.setVisibility(View.VISIBLE);

        new EsbClient().getPrzekazyDoDoreczenia(klient, new ResponseHandler() {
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
                    przekazy.setAdapter(new SpinnerAdapter(context, R.layout.spinner_image_item, R.id.spinner_item_image_text, lista));

                    przekazy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            // Position 0 always holds the placeholder added first. For example,
                            // two transfers returned give three items, and only positions 1 and 2
                            // reveal the button.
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

    @Override
    public void onClickPopchnijPrzekaz(View view) {
        SpinnerItemData sv = (SpinnerItemData) przekazy.getSelectedItem();
        PrzekazGotowkowyType przekaz = (PrzekazGotowkowyType) sv.getObj();

        // Transfers with an id of zero or below are refused with a toast, and no request is sent.
        if (przekaz.idPrzekaz > 0) {
            EsbClient client = new EsbClient();
            client.doreczPrzekaz(przekaz, new ResponseHandler() {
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
                        // On failure the activity stays open with the same selection, so the user
                        // can press the button again.
                        Log.d("CobradorLog", e.getMessage() + "\n" + e.getStackTrace());
                        Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void handleException(ResponseInfo info) {
                    Log.d("CobradorLog", info.response);
                    Toast.makeText(getBaseContext(), info.response, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(getBaseContext(), "Nic nie wybrano", Toast.LENGTH_LONG).show();
        }
    }
}
