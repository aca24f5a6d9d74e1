/*
 * Builds spinner adapters that list a client's products and records, each item paired with an
 * icon, using the shared SpinnerAdapter layout. Every list starts with a placeholder item from the
 * matching getDummmy or getDummy method, then adds items kind by kind in a fixed order. Most
 * methods read synchronously from the DAO classes, while getAllForOnlinePayOut, getOddzialy,
 * getProduktyPrzekazow and getZaleglosci send a request and return the adapter at once, with the
 * response handler appending items to the same list later. The private addXToList helpers choose
 * the icon per item, by product id for Pozyczka.
 */
package braga.cobrador.store;

import android.app.Activity;
import android.util.Log;

import braga.cobrador.R;
import braga.cobrador.activity.online.WyplataPozyczkiActivity;
import braga.cobrador.comm.CobradorApi2Client;
import braga.cobrador.comm.EsbClient;
import braga.cobrador.comm.ResponseHandler;
import braga.cobrador.comm.ResponseInfo;
import braga.cobrador.dao.AbonamentDAO;
import braga.cobrador.dao.FakturaDAO;
import braga.cobrador.dao.LeasingDAO;
import braga.cobrador.dao.LombardowaDAO;
import braga.cobrador.dao.PozyczkaDAO;
import braga.cobrador.dao.PozyczkaFirmowaDAO;
import braga.cobrador.dao.UslugaDAO;
import braga.cobrador.dao.WierzytelnoscDAO;
import braga.cobrador.model.Abonament;
import braga.cobrador.model.Faktura;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Leasing;
import braga.cobrador.model.ListaOddzialowResponse;
import braga.cobrador.model.ListaProduktowResponse;
import braga.cobrador.model.Lombardowa;
import braga.cobrador.model.OddzialType;
import braga.cobrador.model.OfertyPozyczekOperation;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.PozyczkaFirmowa;
import braga.cobrador.model.Produkt;
import braga.cobrador.model.ProduktPrzekazuType;
import braga.cobrador.model.Usluga;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wierzytelnosc;
import braga.cobrador.model.Zaleglosc;
import braga.cobrador.model.ZaleglosciResponse;
import braga.cobrador.utils.Callback;
import braga.cobrador.utils.SpinnerAdapter;
import braga.cobrador.utils.SpinnerItemData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientArtefacts {

    /**
     * Placeholder first, then offered items in the order Pozyczka, Leasing, PozyczkaFirmowa,
     * Lombardowa, each from its DAO's getAllOfferByKlient.
     */
    public static SpinnerAdapter getAllForPayOut(Klient klient, Activity context) {
        ArrayList<SpinnerItemData> spinner_items = new ArrayList<>();
        // The placeholder sits at position 0, so every real item starts at position 1.
        spinner_items.add(new SpinnerItemData(Pozyczka.getDummmy(), R.drawable.ic_select_item_dummy));
        for (Pozyczka item : PozyczkaDAO.getAllOfferByKlient(klient)) {
            addPozyczkaToList(spinner_items, item);
        }
        for (Leasing item : LeasingDAO.getAllOfferByKlient(klient)) {
            addLeasingToList(spinner_items, item);
        }
        for (PozyczkaFirmowa item : PozyczkaFirmowaDAO.getAllOfferByKlient(klient)) {
            addComapnyLoanToList(spinner_items, item);
        }
        for (Lombardowa item : LombardowaDAO.getAllOfferByKlient(klient)) {
            addLombardowaToList(spinner_items, item);
        }
        // All adapters here share the spinner_image_item layout, with the item text placed in
        // spinner_item_image_text.
        return new SpinnerAdapter(context, R.layout.spinner_image_item, R.id.spinner_item_image_text, spinner_items);
    }

    /**
     * Keeps only loans flagged moznaOdnawiac; when none qualify, the adapter holds just the
     * placeholder.
     */
    public static SpinnerAdapter getAdapterForSpinnerWithIconsForRenew(Klient klient, Activity activity) {
        ArrayList<SpinnerItemData> spinner_items = new ArrayList<>();
        spinner_items.add(new SpinnerItemData(Pozyczka.getDummmy(), R.drawable.ic_select_item_dummy));
        for (Pozyczka pozyczka : PozyczkaDAO.getAllByKlient(klient)) {
            if (pozyczka.moznaOdnawiac) {
                addPozyczkaToList(spinner_items, pozyczka);
            }
        }
        return new SpinnerAdapter(activity, R.layout.spinner_image_item, R.id.spinner_item_image_text, spinner_items);
    }

    /**
     * Active invoices from FakturaDAO, each with the invoice icon, after the Faktura placeholder.
     */
    public static SpinnerAdapter getInvoiceForKlient(Klient klient, Activity activity) {
        ArrayList<SpinnerItemData> spinner_items = new ArrayList<>();
        spinner_items.add(new SpinnerItemData(Faktura.getDummmy(), R.drawable.ic_select_item_dummy));
        for (Faktura faktura : FakturaDAO.getAllActiveByKlient(klient)) {
            spinner_items.add(new SpinnerItemData(faktura, R.drawable.ic_produkt_faktura));
        }
        return new SpinnerAdapter(activity, R.layout.spinner_image_item, R.id.spinner_item_image_text, spinner_items);
    }

    /**
     * Maps idProdukt to an icon by equals checks taken in order; OPEN104 reuses the OPEN52 icon,
     * FOR4_POSREDNICTWO the FOR4 icon, and both UNI12 ids share one icon. idProdukt must not be
     * null, since equals is called on it.
     */
    private static void addPozyczkaToList(ArrayList<SpinnerItemData> spinner_items, Pozyczka pozyczka) {
        if (pozyczka.idProdukt.equals(Produkt.TRZYDZIESTKA)) {
            spinner_items.add(new SpinnerItemData(pozyczka,R.drawable.ic_produkt_wallet30));
        } else if (pozyczka.idProdukt.equals(Produkt.PSZCZOLKA90)) {
            spinner_items.add(new SpinnerItemData(pozyczka,R.drawable.ic_produkt_90dni));
        } else if (pozyczka.idProdukt.equals(Produkt.M6)) {
            spinner_items.add(new SpinnerItemData(pozyczka,R.drawable.ic_produkt_m6));
        } else if (pozyczka.idProdukt.equals(Produkt.OPEN52)) {
            spinner_items.add(new SpinnerItemData(pozyczka,R.drawable.ic_produkt_open52));
        } else if (pozyczka.idProdukt.equals(Produkt.OPEN104)) {
            spinner_items.add(new SpinnerItemData(pozyczka,R.drawable.ic_produkt_open52));
        } else if (pozyczka.idProdukt.equals(Produkt.OPEN52PLUS)) {
            spinner_items.add(new SpinnerItemData(pozyczka,R.drawable.ic_produkt_open52plus));
        } else if (pozyczka.idProdukt.equals(Produkt.UP24)) {
            spinner_items.add(new SpinnerItemData(pozyczka,R.drawable.ic_produkt_up24));
        } else if (pozyczka.idProdukt.equals(Produkt.FOR4)) {
            spinner_items.add(new SpinnerItemData(pozyczka,R.drawable.ic_produkt_for4));
        } else if (pozyczka.idProdukt.equals(Produkt.FOR4_POSREDNICTWO)) {
            spinner_items.add(new SpinnerItemData(pozyczka,R.drawable.ic_produkt_for4));
        } else if (pozyczka.idProdukt.equals(Produkt.OPEN_ZERO)) {
            spinner_items.add(new SpinnerItemData(pozyczka,R.drawable.ic_produkt_open_zero));
        } else if (pozyczka.idProdukt.equals(Produkt.DP60)) {
            spinner_items.add(new SpinnerItemData(pozyczka,R.drawable.ic_produkt_p60));
        } else if (pozyczka.idProdukt.equals(Produkt.UNI12_18)) {
            spinner_items.add(new SpinnerItemData(pozyczka, R.drawable.ic_produkt_uni));
        } else if (pozyczka.idProdukt.equals(Produkt.UNI12_23)) {
            spinner_items.add(new SpinnerItemData(pozyczka, R.drawable.ic_produkt_uni));
        } else {
            // unknown products get the dummy icon
            spinner_items.add(new SpinnerItemData(pozyczka,R.drawable.ic_select_item_dummy));
        }
    }


    private static void addLeasingToList(ArrayList<SpinnerItemData> spinner_items, Leasing item) {
        spinner_items.add(new SpinnerItemData(item,R.drawable.ic_produkt_minileasing));
    }

    /**
     * Gives the same icon as addComapnyLoanToList; getLoanAndDepstForKlient uses this one, while
     * the offer lists use addComapnyLoanToList.
     */
    private static void addPozyczkaFirmowaToList(ArrayList<SpinnerItemData> spinner_items, PozyczkaFirmowa item) {
        spinner_items.add(new SpinnerItemData(item,R.drawable.ic_produkt_other));
    }

    private static void addAbonamentToList(ArrayList<SpinnerItemData> spinner_items, Abonament item) {
        spinner_items.add(new SpinnerItemData(item,R.drawable.ic_produkt_other));
    }

    private static void addComapnyLoanToList(ArrayList<SpinnerItemData> spinner_items, PozyczkaFirmowa item) {
        spinner_items.add(new SpinnerItemData(item,R.drawable.ic_produkt_other));
    }

    private static void addLombardowaToList(ArrayList<SpinnerItemData> spinner_items, Lombardowa item) {
        spinner_items.add(new SpinnerItemData(item,R.drawable.ic_produkt_other));
    }

    /**
     * Lists Wierzytelnosc records that WierzytelnoscDAO returns for renewal; here the placeholder
     * carries the generic product icon instead of the dummy icon.
     */
    public static SpinnerAdapter getAdapterForSpinnerWierzytelnosci(Klient klient, Activity activity) {
        ArrayList<SpinnerItemData> spinner_items = new ArrayList<>();
        spinner_items.add(new SpinnerItemData(Wierzytelnosc.getDummmy(), R.drawable.ic_produkt_other));
        for (Wierzytelnosc item : WierzytelnoscDAO.getAllWithWierzytelnoscDoOdnowieniaByKlient(klient)) {
            spinner_items.add(new SpinnerItemData(item,R.drawable.ic_produkt_wierzytelnosc));
        }
        return new SpinnerAdapter(activity, R.layout.spinner_image_item, R.id.spinner_item_image_text, spinner_items);
    }

    /**
     * The widest active list: Pozyczka, Wierzytelnosc, Leasing, PozyczkaFirmowa, Abonament and
     * Lombardowa, in that order, behind a placeholder built from Pozyczka.
     */
    public static SpinnerAdapter getLoanAndDepstForKlient(Klient klient, Activity activity) {
        ArrayList<SpinnerItemData> spinner_items = new ArrayList<>();
        spinner_items.add(new SpinnerItemData(Pozyczka.getDummmy(), R.drawable.ic_produkt_other));
        for (Pozyczka item : PozyczkaDAO.getAllActiveByKlient(klient)) {
            addPozyczkaToList(spinner_items, item);
        }
        for (Wierzytelnosc item : WierzytelnoscDAO.getAllActiveByKlient(klient)) {
            spinner_items.add(new SpinnerItemData(item,R.drawable.ic_produkt_wierzytelnosc));
        }
        for (Leasing item : LeasingDAO.getAllActiveByKlient(klient)) {
            addLeasingToList(spinner_items, item);
        }
        for (PozyczkaFirmowa item : PozyczkaFirmowaDAO.getAllActiveByKlient(klient)) {
            addPozyczkaFirmowaToList(spinner_items, item);
        }
        for (Abonament item : AbonamentDAO.getAllActiveByKlient(klient)) {
            addAbonamentToList(spinner_items, item);
        }
        for (Lombardowa item : LombardowaDAO.getAllActiveByKlient(klient)) {
            addLombardowaToList(spinner_items, item);
        }
        return new SpinnerAdapter(activity, R.layout.spinner_image_item, R.id.spinner_item_image_text, spinner_items);
    }

    /**
     * Active Pozyczka items first, then active Wierzytelnosc items, so loans always come before
     * the Wierzytelnosc entries.
     */
    public static SpinnerAdapter getPozyczkiOrazWierzytelnosciForKlient(Klient klient, Activity activity) {
        ArrayList<SpinnerItemData> spinner_items = new ArrayList<>();
        spinner_items.add(new SpinnerItemData(Pozyczka.getDummmy(), R.drawable.ic_select_item_dummy));
        for (Pozyczka pozyczka : PozyczkaDAO.getAllActiveByKlient(klient)) {
            addPozyczkaToList(spinner_items, pozyczka);
        }
        for (Wierzytelnosc wierzytelnosc : WierzytelnoscDAO.getAllActiveByKlient(klient)) {
            spinner_items.add(new SpinnerItemData(wierzytelnosc,R.drawable.ic_produkt_wierzytelnosc));
        }
        return new SpinnerAdapter(activity, R.layout.spinner_image_item, R.id.spinner_item_image_text, spinner_items);
    }

    /**
     * Requests the client's loan offers from the remote API and fills the list when the answer
     * arrives. The loading indicator is shown before the request, and each handler path that
     * completes normally hides it.
     */
    public static android.widget.SpinnerAdapter getAllForOnlinePayOut(Klient klient, final WyplataPozyczkiActivity wyplataItemsActivity) {
        final ArrayList<SpinnerItemData> spinner_items = new ArrayList<SpinnerItemData>();
        spinner_items.add(new SpinnerItemData(Pozyczka.getDummmy(), R.drawable.ic_produkt_other));
        OfertyPozyczekOperation ofertyPozyczekOperation = new OfertyPozyczekOperation();
        // The request is keyed by the client's kod.
        ofertyPozyczekOperation.kodKlienta = klient.kod;
        wyplataItemsActivity.showKreciola();
        new CobradorApi2Client().ofertyPozyczek(ofertyPozyczekOperation, new ResponseHandler() {
            @Override
            public void handleResponse(ResponseInfo responseInfo) {
                try {
                    ArrayList<Pozyczka> arrayListPozyczki = new ArrayList<>();
                    // Each product kind is an optional array under its own key (pozyczka,
                    // pozyczkaFirmowa, leasing, lombardowa); a missing key adds nothing for that
                    // kind.
                    JSONObject jsonObject = new JSONObject(responseInfo.response);
                    if (jsonObject.has("pozyczka")) {
                        JSONArray pozyczkaJsonArray = jsonObject.getJSONArray("pozyczka");
                        for (int i = 0; i < pozyczkaJsonArray.length(); i++) {
                            JSONObject jsonRow = pozyczkaJsonArray.getJSONObject(i);
                            Pozyczka pozyczka = new Pozyczka();
                            // Only Pozyczka rows read idPozyczka before updateFromJSON; a row
                            // without it makes getString throw JSONException, which ends the
                            // handler before any item of this response reaches spinner_items.
                            pozyczka.idPozyczka = jsonRow.getString("idPozyczka");
                            pozyczka.updateFromJSON(jsonRow);
                            arrayListPozyczki.add(pozyczka);
                        }

                    }
                    // Items reach spinner_items only after their whole array has parsed, so a bad
                    // row in one kind drops that kind and every kind after it.
                    for (Pozyczka pozyczka : arrayListPozyczki) {
                        addPozyczkaToList(spinner_items, pozyczka);
                    }


                    ArrayList<PozyczkaFirmowa> arrayListPozyczkiFirmowe = new ArrayList<>();
                    jsonObject = new JSONObject(responseInfo.response);
                    if (jsonObject.has("pozyczkaFirmowa")) {
                        JSONArray pozyczkaJsonArray = jsonObject.getJSONArray("pozyczkaFirmowa");
                        for (int i = 0; i < pozyczkaJsonArray.length(); i++) {
                            JSONObject jsonRow = pozyczkaJsonArray.getJSONObject(i);
                            PozyczkaFirmowa pozyczkaFirmowa = new PozyczkaFirmowa();
                            pozyczkaFirmowa.updateFromJSON(jsonRow);
                            arrayListPozyczkiFirmowe.add(pozyczkaFirmowa);
                        }

                    }
                    for (PozyczkaFirmowa pozyczka : arrayListPozyczkiFirmowe) {
                        addComapnyLoanToList(spinner_items, pozyczka);
                    }


                    ArrayList<Leasing> arrayListLeasing = new ArrayList<>();
                    jsonObject = new JSONObject(responseInfo.response);
                    if (jsonObject.has("leasing")) {
                        JSONArray leasingJsonArray = jsonObject.getJSONArray("leasing");
                        for (int i = 0; i < leasingJsonArray.length(); i++) {
                            JSONObject jsonRow = leasingJsonArray.getJSONObject(i);
                            Leasing leasing = new Leasing();
                            leasing.updateFromJSON(jsonRow);
                            arrayListLeasing.add(leasing);
                        }

                    }
                    for (Leasing leasing : arrayListLeasing) {
                        addLeasingToList(spinner_items, leasing);
                    }

                    ArrayList<Lombardowa> arrayListLombardowa = new ArrayList<>();
                    jsonObject = new JSONObject(responseInfo.response);
                    if (jsonObject.has("lombardowa")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("lombardowa");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonRow = jsonArray.getJSONObject(i);
                            Lombardowa lombardowa = new Lombardowa();
                            lombardowa.updateFromJSON(jsonRow);
                            arrayListLombardowa.add(lombardowa);
                        }

                    }
                    for (Lombardowa lombardowa : arrayListLombardowa) {
                        addLombardowaToList(spinner_items, lombardowa);
                    }

                    // The message appears only when all four arrays are empty or absent. Example:
                    // 0 Pozyczka, 0 PozyczkaFirmowa, 1 Leasing and 0 Lombardowa sum to 1, so no
                    // message is shown.
                    if ((arrayListPozyczki.size() + arrayListPozyczkiFirmowe.size() + arrayListLeasing.size() + arrayListLombardowa.size()) == 0) {
                        wyplataItemsActivity.showMeessage("Nie znaleziono pożyczek z zaakceptowaną umową. Poproś klienta o akceptację umowy na tablecie.");
                    }


                    wyplataItemsActivity.hideKreciola();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed request adds nothing, so the list keeps only the placeholder, and the
            // user is told so as when nothing was found.
            @Override
            public void handleException(ResponseInfo responseInfo) {
                wyplataItemsActivity.showMeessage("Nie udało się pobrać pożyczek klienta. Spróbuj ponownie.");
                wyplataItemsActivity.hideKreciola();
            }
        });
        // Created right after the request is sent, from a list that may hold only the placeholder;
        // the handler keeps appending to spinner_items afterwards and calls no refresh itself.
        return new SpinnerAdapter(wyplataItemsActivity, R.layout.spinner_image_item, R.id.spinner_item_image_text, spinner_items);
    }

    /**
     * Active Usluga items behind the Usluga placeholder, all with the service icon.
     */
    public static SpinnerAdapter getUslugiForKlient(Klient klient, Activity activity) {
        ArrayList<SpinnerItemData> spinner_items = new ArrayList<>();
        spinner_items.add(new SpinnerItemData(Usluga.getDummmy(), R.drawable.ic_produkt_other));
        for (Usluga item : UslugaDAO.getAllActiveByKlient(klient)) {
            addUslugaToList(spinner_items, item);
        }
        return new SpinnerAdapter(activity, R.layout.spinner_image_item, R.id.spinner_item_image_text, spinner_items);
    }

    private static void addUslugaToList(ArrayList<SpinnerItemData> spinner_items, Usluga item) {
        spinner_items.add(new SpinnerItemData(item,R.drawable.ic_produkt_usluga));
    }


    /**
     * All active leasings; getLeasingAneksowaleForKlient runs the same query and filters it.
     */
    public static SpinnerAdapter getLeasingForKlient(Klient klient, Activity context) {
        ArrayList<SpinnerItemData> spinner_items = new ArrayList<>();
        spinner_items.add(new SpinnerItemData(Leasing.getDummmy(), R.drawable.ic_select_item_dummy));
        for (Leasing leasing : LeasingDAO.getAllActiveByKlient(klient)) {
            addLeasingToList(spinner_items, leasing);
        }

        return new SpinnerAdapter(context, R.layout.spinner_image_item, R.id.spinner_item_image_text, spinner_items);
    }

    public static SpinnerAdapter getLeasingAneksowaleForKlient(Klient klient, Activity activity) {
        ArrayList<SpinnerItemData> spinner_items = new ArrayList<>();
        spinner_items.add(new SpinnerItemData(Leasing.getDummmy(), R.drawable.ic_select_item_dummy));
        for (Leasing leasing : LeasingDAO.getAllActiveByKlient(klient)) {
            // Only leasings whose meta flags mozliwoscAneksowania are kept.
            if (leasing.getMeta().mozliwoscAneksowania) {
                addLeasingToList(spinner_items, leasing);
            }
        }

        return new SpinnerAdapter(activity, R.layout.spinner_image_item, R.id.spinner_item_image_text, spinner_items);
    }

    /**
     * Requests the OddzialType list for the current user and the given idAgent. On success each
     * entry is appended and callback runs so the caller can refresh the spinner; on failure the
     * response is only logged, the list keeps just the placeholder and callback does not run.
     */
    public static android.widget.SpinnerAdapter getOddzialy(Activity context, String idAgent, final Callback callback) {
        ArrayList<SpinnerItemData> spinner_items = new ArrayList<>();
        spinner_items.add(new SpinnerItemData(OddzialType.getDummy(), R.drawable.ic_produkt_other));

        // idUzytkownik is read straight from Uzytkownik.getCurrentUser(), so a current user must
        // exist before this call.
        EsbClient.me().getListaOddzialow(Uzytkownik.getCurrentUser().idUzytkownik, idAgent, new ResponseHandler() {
            @Override
            public void handleResponse(ResponseInfo responseInfo) {
                ListaOddzialowResponse oddzialy = ListaOddzialowResponse.importFromJson(responseInfo.response);
                for (OddzialType ot : oddzialy.oddzialy) {
                    spinner_items.add(new SpinnerItemData(ot, R.drawable.ic_produkt_faktura));
                }
                // callback runs only after all entries are appended, so the caller sees the full
                // list when it refreshes.
                callback.run();
            }

            @Override
            public void handleException(ResponseInfo responseInfo) {
                Log.d("CobradorLog", responseInfo.response);
            }
        });

        return new SpinnerAdapter(context, R.layout.spinner_image_item, R.id.spinner_item_image_text, spinner_items);
    }

    /**
     * Fetches ProduktPrzekazuType entries for the given loan number; on failure it only logs,
     * leaving the placeholder alone and skipping callback.
     */
    public static android.widget.SpinnerAdapter getProduktyPrzekazow(String numerPozyczki, Activity context, final Callback callback) {
        ArrayList<SpinnerItemData> spinner_items = new ArrayList<>();
        spinner_items.add(new SpinnerItemData(ProduktPrzekazuType.getDummy(), R.drawable.ic_produkt_other));
        EsbClient.me().getListaProduktow(numerPozyczki, new ResponseHandler() {
            @Override
            public void handleResponse(ResponseInfo responseInfo) {
                ListaProduktowResponse produkty = ListaProduktowResponse.importFromJson(responseInfo.response);
                for (ProduktPrzekazuType ot : produkty.produkty) {
                    // Keeps only entries whose konfiguracja.trybNadania equals exactly "Nadanie
                    // gotówki u klienta"; any other mode, spelling or letter case is dropped.
                    if (ot.konfiguracja.trybNadania.equals("Nadanie gotówki u klienta")) {
                        spinner_items.add(new SpinnerItemData(ot, R.drawable.ic_produkt_faktura));
                    }
                }
                callback.run();
            }

            @Override
            public void handleException(ResponseInfo responseInfo) {
                Log.d("CobradorLog", responseInfo.response);
            }
        });

        return new SpinnerAdapter(context, R.layout.spinner_image_item, R.id.spinner_item_image_text, spinner_items);
    }

    /**
     * Loads the client's Zaleglosc entries through CobradorApi2Client and runs callback once they
     * are appended.
     */
    public static android.widget.SpinnerAdapter getZaleglosci(Activity context, String idKlient, final Callback callback) {
        ArrayList<SpinnerItemData> spinner_items = new ArrayList<>();
        spinner_items.add(new SpinnerItemData(Zaleglosc.getDummy(), R.drawable.ic_produkt_other));
        new CobradorApi2Client().getZaleglosci(idKlient, new ResponseHandler() {
            @Override
            public void handleResponse(ResponseInfo responseInfo) {
                try {
                    // Any Throwable while parsing or appending, or from callback itself, is caught
                    // and printed; entries appended before it stay in the list, and callback is
                    // skipped if the failure came first.
                    ZaleglosciResponse zaleglosci = new ZaleglosciResponse(responseInfo.response);
                    for (Zaleglosc z : zaleglosci.getZalegloscs()) {
                        spinner_items.add(new SpinnerItemData(z, R.drawable.ic_produkt_faktura));
                    }
                    callback.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void handleException(ResponseInfo responseInfo) {
                Log.d("CobradorLog", responseInfo.response);
            }
        });

        return new SpinnerAdapter(context, R.layout.spinner_image_item, R.id.spinner_item_image_text, spinner_items);
    }
}
