/*
 * Records an online payout of a loan, company loan, leasing or Lombardowa item for a client read
 * from the local KlientDAO store. The search fills a spinner through ClientArtefacts, and the
 * selection fills the amount field. onClickSendWyplata builds a Wyplata and validates it in
 * isOperacjaOK. It may first divert to AmlWyplataActivity to collect AML text. It then checks the
 * agent's advance account balance for the item's company, builds a printout, sends the payout
 * through CobradorApiClient and prints. The isSended and amlTresc fields carry state across clicks
 * and across the AML screen round trip.
 */
package braga.cobrador.activity.online;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;
import braga.cobrador.activity.AmlWyplataActivity;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.KontoDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.AmlInfoType;
import braga.cobrador.model.Firma;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Leasing;
import braga.cobrador.model.Lombardowa;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.PozyczkaFirmowa;
import braga.cobrador.model.RodzajKonta;
import braga.cobrador.model.Wyplata;
import braga.cobrador.print.BTWydruk;
import braga.cobrador.print.PotwierdzenieWyplaty;
import braga.cobrador.print.PotwierdzenieWyplatyLeasingu;
import braga.cobrador.print.PotwierdzenieWyplatyLombardowej;
import braga.cobrador.print.PotwierdzenieWyplatyPozyczkiFirmowej;
import braga.cobrador.store.ClientArtefacts;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.SpinnerItemData;
import braga.cobrador.utils.Utils;

public class WyplataPozyczkiActivity extends AppCompatActivity {

    Klient klient;
    EditText editKodKlienta;
    Spinner spinnerSelectPozyczka;
    EditText editKwota;
    EditText editNumerTransakcjiMip;
    ProgressBar kreciolek;
    LinearLayout layoutNumerMip;
    LinearLayout layoutDrugiKrok;
    private long mLastClickTime = 0L;
    /**
     * Becomes true after the first registered payout and is copied into every later Wyplata, so
     * isOperacjaOK rejects any further send from this screen.
     */
    private boolean isSended = false;
    /**
     * Minimum gap in milliseconds between accepted send clicks.
     */
    public static final int RETRY_OPERATION_TIMEOUT = 3000;
    /**
     * AML text returned by AmlWyplataActivity under request code 3. Non-null means a send is
     * waiting for the user to press send again.
     */
    private String amlTresc = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wyplata_pozyczki_online);
    }

    /**
     * Resets the form to its first step, with the MIP number row and the progress spinner hidden.
     */
    protected void initWidgets() {
        editKodKlienta = findViewById(R.id.wyplata_pozyczki_online_edit_client_code);
        editKodKlienta.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        layoutDrugiKrok = findViewById(R.id.wyplata_pozyczki_online_layout_second_step);
        layoutDrugiKrok.setVisibility(View.GONE);
        spinnerSelectPozyczka = findViewById(R.id.wyplata_pozyczki_online_spinner_select_pozyczka);

        editKwota = findViewById(R.id.wyplata_pozyczki_online_edit_kwota_operacji);
        editNumerTransakcjiMip = findViewById(R.id.wyplata_pozyczki_online_numer_transakcji_mip);
        layoutNumerMip = findViewById(R.id.wyplata_pozyczki_online_layout_numer_transakcji_mip);
        layoutNumerMip.setVisibility(View.GONE);

        kreciolek = findViewById(R.id.wyplata_pozyczki_online_kreciolek);
        kreciolek.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Widgets are not rebound while AML text is pending, so returning from the AML screen
        // keeps the found client, the chosen item and the amount.
        if (amlTresc == null) {
            initWidgets();
        }
        editKodKlienta.requestFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // A cancelled request 1 closes this screen.
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getBaseContext(), "Nie można kontynuować", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        // Request 3 is the AML screen, and only RESULT_OK stores its text. If that screen is
        // cancelled, amlTresc stays null and the next send opens it again while the AML setting is
        // on.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                amlTresc = data.getExtras().getString("tresc");
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    public void onClickSearchKlient(View view) {
        try {
            String kod = editKodKlienta.getText().toString().toUpperCase();

            if (kod.length() != 0) {
                // The client is read from the local KlientDAO store; a BrakDanychException marks
                // the field as not found.
                klient = KlientDAO.get(kod);
                prepareForm(klient);
            } else {
                editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                editKodKlienta.requestFocus();
            }
        } catch (BrakDanychException e) {
            editKodKlienta.setError(getResources().getString(R.string.no_client_found));
            editKodKlienta.requestFocus();
        } catch (Exception e) {
            Toast.makeText(this.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps the second-step panel for the progress spinner; hideKreciola does the reverse.
     */
    public void showKreciola() {
        layoutDrugiKrok.setVisibility(View.GONE);
        kreciolek.setVisibility(View.VISIBLE);
    }

    public void hideKreciola() {
        layoutDrugiKrok.setVisibility(View.VISIBLE);
        kreciolek.setVisibility(View.GONE);
    }

    private void prepareForm(Klient klient) {
        if (ConditionsChecker.checkBase(this, this)) {
            layoutDrugiKrok.setVisibility(View.VISIBLE);
            layoutNumerMip.setVisibility(View.GONE);
            // The adapter lists the client's items for an online payout; the listener below treats
            // position 0 as no selection.
            spinnerSelectPozyczka.setAdapter(ClientArtefacts.getAllForOnlinePayOut(klient, this));

            spinnerSelectPozyczka.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    editKwota.setEnabled(true);
                    editKwota.requestFocus();
                    // Position 0 goes to onNothingSelected, which clears the amount and leaves it
                    // editable.
                    if (position > 0) {
                        SpinnerItemData item = (SpinnerItemData) parent.getItemAtPosition(position);
                        if (item.getObj() instanceof Pozyczka) {
                            Pozyczka pozyczka = (Pozyczka) item.getObj();
                            // A loan pre-fills its capital and stays editable. Leasing, company
                            // loan and Lombardowa amounts are fixed by disabling the field.
                            editKwota.setText(pozyczka.kapital);
                            // A non-empty harmParagon shows the MIP transaction number row, and
                            // isOperacjaOK then requires that number.
                            if (pozyczka.harmParagon.length() > 0) {
                                layoutNumerMip.setVisibility(View.VISIBLE);
                            } else {
                                layoutNumerMip.setVisibility(View.GONE);
                            }
                        } else if (item.getObj() instanceof Leasing) {
                            Leasing leasing = (Leasing) item.getObj();
                            editKwota.setText(leasing.kwota);
                            editKwota.setEnabled(false);
                        } else if (item.getObj() instanceof PozyczkaFirmowa) {
                            PozyczkaFirmowa pozyczkaFirmowa = (PozyczkaFirmowa) item.getObj();
                            editKwota.setText(pozyczkaFirmowa.kwota);
                            editKwota.setEnabled(false);
                        } else if (item.getObj() instanceof Lombardowa) {
                            Lombardowa lombardowa = (Lombardowa) item.getObj();
                            editKwota.setText(Utils.formatMoney(lombardowa.getMeta().kwotaWyplaty));
                            editKwota.setEnabled(false);
                        }
                    } else {
                        this.onNothingSelected(parent);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    editKwota.setEnabled(true);
                    editKwota.requestFocus();
                    editKwota.setText(null);
                }
            });
        }
    }

    public void onClickSendWyplata(View v) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < RETRY_OPERATION_TIMEOUT) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        try {

            Wyplata wyplata = new Wyplata();
            wyplata.isSended = isSended;

            // AML data is always attached. amlTresc is cleared right after copying, so text from
            // the AML screen serves one send attempt only.
            wyplata.aml = new AmlInfoType();
            wyplata.aml.rodzaj = "WPLATA";
            wyplata.aml.dataOperacji = Utils.now();
            wyplata.aml.tresc = amlTresc;
            amlTresc = null;

            // These dummies let later code tell which kind was chosen by comparing ids with the
            // dummy ids; lombardowa stays null unless a Lombardowa item is chosen.
            wyplata.pozyczka = Pozyczka.getDummmy();
            wyplata.pozyczkaFirmowa = PozyczkaFirmowa.getDummmy();
            wyplata.leasing = Leasing.getDummmy();

            SpinnerItemData item = (SpinnerItemData) spinnerSelectPozyczka.getSelectedItem();
            Firma firma;
            if (item.getObj() instanceof Pozyczka) {
                wyplata.pozyczka = (Pozyczka) item.getObj();
                if (layoutNumerMip.getVisibility() == View.VISIBLE) {
                    wyplata.numerTransakcjiMip = editNumerTransakcjiMip.getText().toString();
                }
                // A Pozyczka carrying the dummy id gets a dummy Firma instead of the loan's own
                // company.
                firma = wyplata.pozyczka.idPozyczka.equals(Pozyczka.getDummmy().idPozyczka) ? Firma.getDummy() : wyplata.pozyczka.getFirma();
            } else if (item.getObj() instanceof PozyczkaFirmowa) {
                wyplata.pozyczkaFirmowa = (PozyczkaFirmowa) item.getObj();
                firma = wyplata.pozyczkaFirmowa.getFirma();
            } else if (item.getObj() instanceof Leasing) {
                wyplata.leasing = (Leasing) item.getObj();
                firma = wyplata.leasing.getFirma();
            } else if (item.getObj() instanceof Lombardowa) {
                wyplata.lombardowa = (Lombardowa) item.getObj();
                firma = wyplata.lombardowa.getFirma();
            } else {
                // This exception reaches the outer catch and is shown through showAlert, which
                // closes the screen on OK.
                throw new RuntimeException("CB:22222 Obiekt nieobsługiwany do wypłaty");
            }
            // Commas become dots for Double.parseDouble, so "12,50" is sent as "12.50".
            wyplata.kwotaWyplaty = editKwota.getText().toString().replace(",", ".");

            if (isOperacjaOK(wyplata)) {
                // If the AML setting is "true" and there is no AML text yet, nothing is sent. The
                // AML screen opens instead, and the user must press send again after it returns.
                if (UstawienieDAO.get("AML").wartosc.equals("true") && wyplata.aml.tresc == null) {
                    Intent intent = new Intent(this, AmlWyplataActivity.class);
                    startActivityForResult(intent, 3);
                } else {
                    // The payout must not exceed the agent's advance account balance for the
                    // item's company. With a balance of 500, an amount of 300.50 leaves 199.50 and
                    // proceeds; 600 gives -100 and shows the no-funds alert.
                    if (KontoDAO.get(firma.idFirma, RodzajKonta.KONTO_AGENTA_ZALICZKI_NA_POCZET_WYPLAT_POZYCZEK).saldo
                            - Double.parseDouble(wyplata.kwotaWyplaty) >= 0) {
                        try {
                            BTWydruk wydruk;
                            // The printout type comes from the first item id that differs from its
                            // dummy, checked in the order loan, company loan, leasing, Lombardowa.
                            if (!wyplata.pozyczka.idPozyczka.equals(Pozyczka.getDummmy().idPozyczka)) {
                                wydruk = new PotwierdzenieWyplaty(wyplata);
                            } else if (!wyplata.pozyczkaFirmowa.idPozyczkaFirmowa.equals(PozyczkaFirmowa.getDummmy().idPozyczkaFirmowa)) {
                                wydruk = new PotwierdzenieWyplatyPozyczkiFirmowej(wyplata);
                            } else if (!wyplata.leasing.idLeasing.equals(Leasing.getDummmy().idLeasing)) {
                                wydruk = new PotwierdzenieWyplatyLeasingu(wyplata);
                            } else if (!wyplata.lombardowa.idLombardowa.equals(Lombardowa.getDummmy().idLombardowa)) {
                                wydruk = new PotwierdzenieWyplatyLombardowej(wyplata);
                            } else {
                                throw new RuntimeException("CB:22223 Obiekt nieobsługiwany do wypłaty");
                            }
                            // The receipt is built before registration so that wyplata.paragon
                            // goes out with the operation; printing runs only after the send has
                            // been issued.
                            wydruk.decorate();
                            wyplata.paragon = wydruk.getParagon();
                            registerOperation(wyplata);
                            wydruk.print(this);
                        } catch (Throwable e) {
                            Telemetry.telemetryException("WyplataOnlineActivity", e);
                            showAlert(e.getMessage());
                        }
                    } else {
                        showAlert("Brak środków do wypłaty z firmy "
                                + FirmaDAO.get(firma.idFirma).nazwa
                                + ". Wykonaj synchronizację aby sprawdzić, czy nie zmieniły się salda zaliczek.");
                    }
                }
            }
        } catch (Throwable e) {
            showAlert(e.getMessage());
        }
    }

    private void registerOperation(Wyplata wyplata) {
        // Sets both the payout's flag and the activity's isSended, which blocks later sends from
        // this screen.
        isSended = wyplata.isSended = true;
        CobradorApiClient apiClient = new CobradorApiClient();
        apiClient.wyplataOnline(wyplata);
    }

    /**
     * Checks run in this order: already sent, nothing chosen, missing MIP number, then amount.
     * Each failure marks a field or shows a dialog and returns false.
     */
    protected Boolean isOperacjaOK(Wyplata wyplata) {
        if (wyplata.isSended) {
            showAlert("Wypłata została już zarejestrowana w systemie centralnym.");
            return false;
        }
        // All three dummies together with a null Lombardowa means no real item was picked.
        if (wyplata.pozyczka.idPozyczka.equals(Pozyczka.getDummmy().idPozyczka) &&
                wyplata.pozyczkaFirmowa.idPozyczkaFirmowa.equals(PozyczkaFirmowa.getDummmy().idPozyczkaFirmowa) &&
                wyplata.leasing.idLeasing.equals(Leasing.getDummmy().idLeasing) && wyplata.lombardowa == null) {
            showMeessage("Wybierz pożyczkę");
            spinnerSelectPozyczka.requestFocus();
            return false;
        } else if (!wyplata.pozyczka.harmParagon.equals("") && editNumerTransakcjiMip.getText().toString().equals("")) {
            editNumerTransakcjiMip.setError(getResources().getString(R.string.mip_cash_trans_number_is_req));
            editNumerTransakcjiMip.requestFocus();
            return false;
        }
        try {
            // The amount must parse and be positive. "0" and "-5" fail the range check and "abc"
            // fails parsing; both cases mark the amount field.
            double kwota = Double.parseDouble(wyplata.kwotaWyplaty);
            if (kwota <= 0) {
                editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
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
     * Pressing OK also finishes the activity, whereas showMeessage only dismisses its dialog.
     */
    public void showAlert(String tresc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(tresc);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        builder.show();
    }

    public void showMeessage(String tresc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(tresc);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
