/*
 * Runs the screen that pays out money to a client under a loan, a company loan, a leasing contract
 * or a pawn contract. A client code search loads the client, may open a contact-data confirmation
 * (request 1), and fills a contract spinner whose listener sets the amount field and item lists
 * for the chosen kind. The send tap builds a Wyplata with placeholder ("dummy") objects for all
 * four kinds and swaps in the selected one. It validates the Wyplata, may detour through an AML
 * screen (request 3) whose text comes back in amlTresc for the next tap, and checks the agent's
 * advance account balance. Then it builds a receipt, registers the payout through
 * CobradorApiClient and prints. klient, amlTresc and mLastClickTime carry state between these
 * calls.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;
import braga.cobrador.activity.view.PrzedmiotLeasinguView;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.KontoDAO;
import braga.cobrador.dao.UslugaDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.AmlInfoType;
import braga.cobrador.model.Faktura;
import braga.cobrador.model.Firma;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Leasing;
import braga.cobrador.model.Lombardowa;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.PozyczkaFirmowa;
import braga.cobrador.model.RodzajKonta;
import braga.cobrador.model.Usluga;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wyplata;
import braga.cobrador.print.FakturaWydruk;
import braga.cobrador.print.PotwierdzenieWyplaty;
import braga.cobrador.print.PotwierdzenieWyplatyLeasingu;
import braga.cobrador.print.PotwierdzenieWyplatyLombardowej;
import braga.cobrador.print.PotwierdzenieWyplatyPozyczkiFirmowej;
import braga.cobrador.store.AvailableCompany;
import braga.cobrador.store.ClientArtefacts;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.SpinnerItemData;
import braga.cobrador.utils.Utils;

import java.util.Objects;

public class WyplataActivity extends AppCompatActivity {
    /**
     * elapsedRealtime of the last send tap that got past the debounce. Starting at 0 lets the
     * first tap through once the device has been up longer than 3 seconds.
     */
    private long mLastClickTime = 0;
    EditText editKodKlienta;
    EditText editNumerUmowy;
    EditText editKwota;
    EditText editNumerTransakcjiMip;
    Spinner spinnerSelectFirma;
    Spinner spinnerSelectPozyczka;
    LinearLayout layoutDrugiKrok;
    LinearLayout layoutDaneNowejUmowy;
    LinearLayout layoutNumerMip;
    LinearLayout layoutPrzedmiotLeasingu;
    /**
     * Text returned by the AML screen. The next send attempt consumes it and resets it to null, so
     * each AML answer serves exactly one attempt.
     */
    private String amlTresc = null;

    /**
     * Client found by the last successful search. It is null until then, and the send path reads
     * its code for a new loan.
     */
    Klient klient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_out);
        initWidgets();
    }

    protected void initWidgets() {
        editKodKlienta = this.findViewById(R.id.cashout_edit_client_code);
        // The filter uppercases typed input, and onClickSearchKlient uppercases the text again
        // before lookup.
        editKodKlienta.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        layoutDrugiKrok = this.findViewById(R.id.cashout_layout_second_step);
        // The second step (contract choice, amount) stays hidden until prepareForm shows it after
        // a client is found.
        layoutDrugiKrok.setVisibility(View.GONE);
        spinnerSelectPozyczka = this.findViewById(R.id.cashout_spinner_select_pozyczka);
        spinnerSelectFirma = this.findViewById(R.id.cashout_spinner_select_company);
        editNumerUmowy = this.findViewById(R.id.cashout_edit_numer_umowy);
        editKwota = this.findViewById(R.id.cashout_edit_kwota_operacji);
        layoutDaneNowejUmowy = this.findViewById(R.id.cashout_layout_dane_nowej_umowy);
        editNumerTransakcjiMip = this.findViewById(R.id.wyplata_pozyczki_numer_transakcji_mip);
        layoutNumerMip = this.findViewById(R.id.cashout_layout_numer_transakcji_mip);
        // Shown only when the selected loan has a non-empty harmParagon.
        layoutNumerMip.setVisibility(View.GONE);
        layoutPrzedmiotLeasingu = findViewById(R.id.cashout_layout_przedmiot_leasingu);
        // Holds the leasing items or pawn items of the selected contract. Hidden for the other
        // kinds.
        layoutPrzedmiotLeasingu.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filled-in form survives every return (contact-data confirmation, AML screen) for
        // the next tap on send.
        editKodKlienta.requestFocus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the contact-data confirmation started in onClickSearchKlient.
        // RESULT_CANCELED means the data was not confirmed, and the payout screen closes.
        if(requestCode==1) {
            if(resultCode == RESULT_CANCELED) {
                Toast.makeText(getBaseContext(), "Nie można kontynuować", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        // Request 3 is the AML screen opened in onClickSendWyplata. Only RESULT_OK stores its
        // text. On cancel amlTresc stays null, so the next send opens the AML screen again while
        // the AML setting is "true".
        if(requestCode==3 && resultCode==RESULT_OK) {
            Bundle b = data.getExtras();
            amlTresc = b.getString("tresc");
        }
    }

    public void onClickSearchKlient(View v) {
        try {
            String code = editKodKlienta.getText().toString().toUpperCase();
            if(code.length() != 0) {
                // A BrakDanychException thrown here is reported as "client not found" by the first
                // catch below.
                klient = KlientDAO.get(code);
                // Only the exact setting value "true" turns on contact-data confirmation. Any
                // other value skips it.
                if(UstawienieDAO.get("POTWIERDZANIE_DANYCH_KONTAKTOWYCH_KLIENTA").wartosc.equals("true")) {
                    if(klient.czyWymaganaWeryfikacjaDanychKontaktowych()) {
                        Intent intent = new Intent(this, KlientInformacjeKontaktowe.class);
                        Bundle b = new Bundle();
                        b.putString("kod_klienta", klient.kod);
                        intent.putExtras(b);
                        startActivityForResult(intent, 1);

                    }
                }
                // The form is prepared at once, without waiting for the confirmation result. A
                // cancelled confirmation later closes this screen through onActivityResult.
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

    private void prepareForm(Klient k) {
        // If checkBase fails, the second step stays hidden and no contract can be chosen.
        if(ConditionsChecker.checkBase(this, this)) {
            layoutDrugiKrok.setVisibility(View.VISIBLE);
            layoutNumerMip.setVisibility(View.GONE);
            // Position 0 of this adapter acts as the "no existing contract" entry. The listener
            // treats only pos > 0 as a real selection.
            spinnerSelectPozyczka.setAdapter(ClientArtefacts.getAllForPayOut(k, this));
            spinnerSelectPozyczka.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // These resets run on every selection, so a fixed amount or item list from the
                    // previously chosen kind does not carry over.
                    layoutPrzedmiotLeasingu.setVisibility(View.GONE);
                    editKwota.setEnabled(true);
                    if(pos > 0) {
                        SpinnerItemData sid = (SpinnerItemData) parent.getItemAtPosition(pos);
                        if (sid.getObj() instanceof Pozyczka) {
                            Pozyczka p = (Pozyczka) sid.getObj();
                            layoutDaneNowejUmowy.setVisibility(View.GONE);
                            editKwota.setText(p.kapital);
                            // The company spinner is filled only for a loan selection.
                            // onClickSendWyplata reads it when the loan has no id yet.
                            spinnerSelectFirma.setAdapter(AvailableCompany.getInstance().getAdapterForSpinner(getBaseContext(), R.layout.spinner_select_item, p));
                            // A non-empty harmParagon makes the MIP transaction number visible,
                            // and isOperacjaOK then requires it.
                            if (p.harmParagon.length() > 0) {
                                layoutNumerMip.setVisibility(View.VISIBLE);
                            } else {
                                layoutNumerMip.setVisibility(View.GONE);
                            }
                        } else if (sid.getObj() instanceof PozyczkaFirmowa) {
                            PozyczkaFirmowa p = (PozyczkaFirmowa) sid.getObj();
                            layoutDaneNowejUmowy.setVisibility(View.GONE);
                            editKwota.setText(p.kwota);
                            // The amounts of company loans, leasing and pawn contracts are fixed.
                            // Only loans and the new-contract entry keep the amount editable.
                            editKwota.setEnabled(false);
                        } else if (sid.getObj() instanceof Leasing) {
                            Leasing l = (Leasing) sid.getObj();
                            layoutDaneNowejUmowy.setVisibility(View.GONE);
                            editKwota.setText(l.kwota);
                            editKwota.setEnabled(false);
                            dodajPrzedmiotyLeasingu(l, layoutPrzedmiotLeasingu);
                            layoutPrzedmiotLeasingu.setVisibility(View.VISIBLE);
                        } else if (sid.getObj() instanceof Lombardowa) {
                            Lombardowa l = (Lombardowa) sid.getObj();
                            layoutDaneNowejUmowy.setVisibility(View.GONE);
                            // The pawn payout amount goes through Utils.formatMoney. The send path
                            // later turns any comma into a dot before parsing.
                            editKwota.setText(Utils.formatMoney(l.getMeta().kwotaWyplaty));
                            editKwota.setEnabled(false);
                            // Pawn items reuse the leasing item layout and PrzedmiotLeasinguView.
                            dodajPrzedmiotyZastawu(l, layoutPrzedmiotLeasingu);
                            layoutPrzedmiotLeasingu.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Position 0 behaves like no selection: it shows the new-contract fields
                        // and clears the amount and contract number.
                        onNothingSelected(parent);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    editKwota.setEnabled(true);
                    layoutDaneNowejUmowy.setVisibility(View.VISIBLE);
                    editKwota.setText(null);
                    editNumerUmowy.setText(null);
                    layoutPrzedmiotLeasingu.setVisibility(View.GONE);
                }
            });
        }
    }

    private void dodajPrzedmiotyLeasingu(Leasing l, LinearLayout layout) {
        // Clearing first keeps rows from piling up when contracts are reselected.
        layout.removeAllViews();
        for(int i=0; i<l.getPrzedmiotyLeasingu().size(); i++) {
            PrzedmiotLeasinguView przedmiotLeasinguView = new PrzedmiotLeasinguView(getBaseContext(), l.getPrzedmiotyLeasingu().get(i));
            layout.addView(przedmiotLeasinguView);
        }
    }

    private void dodajPrzedmiotyZastawu(Lombardowa l, LinearLayout layout) {
        layout.removeAllViews();
        for(int i=0; i<l.getMeta().getPrzedmiotyZastawu().size(); i++) {
            PrzedmiotLeasinguView przedmiotLeasinguView = new PrzedmiotLeasinguView(getBaseContext(), l.getMeta().getPrzedmiotyZastawu().get(i));
            layout.addView(przedmiotLeasinguView);
        }
    }

    public void onClickSendWyplata(View v) {
        // Taps within 3000 ms of the last accepted one are ignored silently. For example, an
        // accepted tap at 10000 ms followed by a tap at 12500 gives 2500 < 3000 and returns, while
        // a tap at 13100 passes. The timestamp is set before validation, so a rejected attempt
        // also starts a new window.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        try {
            Wyplata wyplata = new Wyplata();
            // Every kind starts as its dummy, so no field is null when isOperacjaOK reads all
            // four. The real kind is later found by comparing ids against each dummy's id.
            wyplata.pozyczka = Pozyczka.getDummmy();
            wyplata.leasing = Leasing.getDummmy();
            wyplata.pozyczkaFirmowa = PozyczkaFirmowa.getDummmy();
            wyplata.lombardowa = Lombardowa.getDummmy();
            wyplata.aml = new AmlInfoType();
            wyplata.aml.rodzaj = "WPLATA";
            wyplata.aml.dataOperacji = Utils.now();
            // amlTresc is consumed here. If the AML screen is needed again, it must supply fresh
            // text.
            wyplata.aml.tresc = amlTresc;
            amlTresc = null;
            // If nothing is selected, sid is null and the resulting exception reaches the outer
            // catch, whose alert closes the screen.
            SpinnerItemData sid = (SpinnerItemData) spinnerSelectPozyczka.getSelectedItem();
            if(sid.getObj() instanceof Pozyczka) {
                wyplata.pozyczka = (Pozyczka) sid.getObj();
                // Replacing commas lets Double.parseDouble read a decimal comma, e.g. "150,50"
                // becomes "150.50".
                wyplata.kwotaWyplaty = editKwota.getText().toString().replace(",", ".");
                // An empty idPozyczka marks a loan not yet known to the system. Its client code,
                // company and contract number are taken from the form.
                if (wyplata.pozyczka.idPozyczka.equals("")) {
                    wyplata.pozyczka.kodKlienta = klient.kod;
                    wyplata.pozyczka.idFirma = ((Firma) spinnerSelectFirma.getSelectedItem()).idFirma;
                    wyplata.pozyczka.numerUmowy = editNumerUmowy.getText().toString();
                }
                if (wyplata.pozyczka.guid != null) {
                    wyplata.guid = wyplata.pozyczka.guid;
                }
            } else if(sid.getObj() instanceof Leasing) {
                wyplata.leasing = (Leasing) sid.getObj();
                wyplata.kwotaWyplaty = editKwota.getText().toString().replace(",", ".");
            } else if(sid.getObj() instanceof PozyczkaFirmowa) {
                wyplata.pozyczkaFirmowa = (PozyczkaFirmowa) sid.getObj();
                wyplata.kwotaWyplaty = editKwota.getText().toString().replace(",", ".");
            } else if(sid.getObj() instanceof Lombardowa) {
                wyplata.lombardowa = (Lombardowa) sid.getObj();
                wyplata.kwotaWyplaty = editKwota.getText().toString().replace(",", ".");
            }
            // isOperacjaOK shows its own field errors or alerts when it returns false.
            if (isOperacjaOK(wyplata)) {
                String idFirma = "";
                // Kinds are checked in the order loan, leasing, company loan, pawn. The first one
                // whose id differs from its dummy's id supplies idFirma. Objects.equals tolerates
                // null ids.
                if (!Objects.equals(wyplata.pozyczka.idPozyczka, Pozyczka.getDummmy().idPozyczka)) {
                    idFirma = wyplata.pozyczka.idFirma;
                    // The MIP number is read only while its field is visible, which means the
                    // selected loan had a harmParagon.
                    if (layoutNumerMip.getVisibility() == View.VISIBLE) {
                        wyplata.numerTransakcjiMip = editNumerTransakcjiMip.getText().toString();
                    }
                } else if(!Objects.equals(wyplata.leasing.idLeasing, Leasing.getDummmy().idLeasing)) {
                    idFirma = wyplata.leasing.idFirma;
                } else if(!Objects.equals(wyplata.pozyczkaFirmowa.idPozyczkaFirmowa, PozyczkaFirmowa.getDummmy().idPozyczkaFirmowa)) {
                    idFirma = wyplata.pozyczkaFirmowa.idFirma;
                } else if(!Objects.equals(wyplata.lombardowa.idLombardowa, Lombardowa.getDummmy().idLombardowa)) {
                    idFirma = wyplata.lombardowa.idFirma.toString();
                } else {
                    // None of the four kinds differs from its dummy. The outer catch shows this
                    // message and the alert closes the screen.
                    throw new Exception("CB:10401 Nieprawidłowy obiekt operacji");
                }

                // With AML on and no text yet, the AML screen opens and nothing is sent. The
                // filled form remains, and the user must tap send again after returning.
                if(UstawienieDAO.get("AML").wartosc.equals("true") && wyplata.aml.tresc == null) {
                    Intent i = new Intent(this, AmlWyplataActivity.class);
                    startActivityForResult(i, 3);
                } else {
                    // The company's agent advance account must cover the amount. For example, a
                    // saldo of 500 and an amount of "450.50" leave 49.50 >= 0 and the payout
                    // proceeds. An amount of "600" gives -100 and the no-funds alert.
                    if (KontoDAO.get(idFirma, RodzajKonta.KONTO_AGENTA_ZALICZKI_NA_POCZET_WYPLAT_POZYCZEK).saldo - Double.parseDouble(wyplata.kwotaWyplaty) >= 0) {
                        try {
                            if (!wyplata.pozyczka.idPozyczka.equals(Pozyczka.getDummmy().idPozyczka)) {
                                // The order is decorate, store the receipt text in wyplata,
                                // register, then print. This way the receipt text is sent together
                                // with the payout.
                                PotwierdzenieWyplaty paragon = new PotwierdzenieWyplaty(wyplata);
                                paragon.decorate();
                                wyplata.paragon = paragon.getParagon();
                                this.registerOperation(wyplata);
                                paragon.print(this);
                            } else if (!wyplata.leasing.idLeasing.equals(Leasing.getDummmy().idLeasing)) {
                                StringBuilder fakturyStringBuilder = new StringBuilder();
                                // Invoices are collected only from active services of this leasing
                                // that have fakturaPrzyWyplacie. Each invoice gets the contract
                                // number and the grant date as its sale date before rendering.
                                for (Usluga u : UslugaDAO.getAllActiveByLeasing(wyplata.leasing)) {
                                    if (u.fakturaPrzyWyplacie) {
                                        for (Faktura f : u.getFaktury()) {
                                            f.setNumerUmowy(wyplata.leasing.numerUmowy);
                                            f.setDataSprzedazy(wyplata.leasing.dataUdzielenia);
                                            FakturaWydruk fakturaWydruk = new FakturaWydruk(f);
                                            fakturaWydruk.decorate();
                                            fakturyStringBuilder.append(fakturaWydruk.getContent());
                                        }
                                    }
                                }
                                PotwierdzenieWyplatyLeasingu paragon = new PotwierdzenieWyplatyLeasingu(wyplata);
                                paragon.decorate();
                                wyplata.paragon = paragon.getParagon();
                                this.registerOperation(wyplata);
                                // Invoices are appended after registerOperation, so only the
                                // printed output carries them, not wyplata.paragon. With invoices
                                // attached, the font size drops to 1.
                                if (fakturyStringBuilder.length() > 0) {
                                    paragon.appendPrintContent(fakturyStringBuilder);
                                    paragon.setFontSize(1);
                                }
                                paragon.print(this);
                            } else if (!wyplata.lombardowa.idLombardowa.equals(Lombardowa.getDummmy().idLombardowa)) {
                                StringBuilder fakturyStringBuilder = new StringBuilder();
                                PotwierdzenieWyplatyLombardowej paragon = new PotwierdzenieWyplatyLombardowej(wyplata);
                                paragon.decorate();
                                wyplata.paragon = paragon.getParagon();
                                this.registerOperation(wyplata);
                                if (fakturyStringBuilder.length() > 0) {
                                    paragon.appendPrintContent(fakturyStringBuilder);
                                    paragon.setFontSize(1);
                                }
                                paragon.print(this);
                            } else if (!wyplata.pozyczkaFirmowa.idPozyczkaFirmowa.equals(PozyczkaFirmowa.getDummmy().idPozyczkaFirmowa)) {
                                StringBuilder fakturyStringBuilder = new StringBuilder();
                                // Same invoice collection as for leasing, keyed by the company
                                // loan's contract number and grant date.
                                for (Usluga u : UslugaDAO.getAllActiveByPozyczkaFirmowa(wyplata.pozyczkaFirmowa)) {
                                    if (u.fakturaPrzyWyplacie) {
                                        for (Faktura f : u.getFaktury()) {
                                            f.setNumerUmowy(wyplata.pozyczkaFirmowa.numerUmowy);
                                            f.setDataSprzedazy(wyplata.pozyczkaFirmowa.dataUdzielenia);
                                            FakturaWydruk fakturaWydruk = new FakturaWydruk(f);
                                            fakturaWydruk.decorate();
                                            fakturyStringBuilder.append(fakturaWydruk.getContent());
                                        }
                                    }
                                }
                                PotwierdzenieWyplatyPozyczkiFirmowej paragon = new PotwierdzenieWyplatyPozyczkiFirmowej(wyplata);
                                paragon.decorate();
                                wyplata.paragon = paragon.getParagon();
                                this.registerOperation(wyplata);
                                if (fakturyStringBuilder.length() > 0) {
                                    paragon.appendPrintContent(fakturyStringBuilder);
                                    paragon.setFontSize(1);
                                }
                                paragon.print(this);
                            }
                        } catch (Throwable t) {
                            Telemetry.telemetryException("WyplataActivity", t);
                            showAlert(t.getMessage());
                        }
                    } else {
                        // The company name comes from FirmaDAO for the no-funds message. The
                        // alert's OK button closes the screen.
                        showAlert("Brak środków do wypłaty z firmy " + FirmaDAO.get(idFirma).nazwa + ". Wykonaj synchronizację aby sprawdzić, czy nie zmieniły się salda zaliczek.");
                    }
                }
            }
        } catch(Throwable t) {
            // Errors from building or validating the payout are shown without telemetry. As with
            // every showAlert, OK closes the screen.
            showAlert(t.getMessage());
        }
    }

    private void registerOperation(Wyplata operacjaWyplaty) {
        // The flag is set on this Wyplata before the API call is made.
        operacjaWyplaty.isSended = true;
        CobradorApiClient cac = new CobradorApiClient();
        cac.wyplata(operacjaWyplaty);
    }

    protected Boolean isOperacjaOK(Wyplata o) {
        // The checks run in order: login, already sent, MIP number, new-loan fields, amount. The
        // first failure reports and returns false.
        if(!Uzytkownik.isLogIn()) {
            this.showAlert(getResources().getString(R.string.not_logged_in));
            return false;

        }
        if(o.isSended) {
            this.showAlert("Wypłata została już zarejestrowana w systemie centralnym.");
            return false;
        }

        // The MIP number is required whenever the loan carries a harmParagon, and the field is
        // then visible (see the spinner listener).
        if(!o.pozyczka.harmParagon.equals("") && editNumerTransakcjiMip.getText().toString().equals("")) {
            editNumerTransakcjiMip.setError(getResources().getString(R.string.mip_cash_trans_number_is_req));
            editNumerTransakcjiMip.requestFocus();
            return false;
        }

        // These rules apply only when leasing, company loan and pawn all hold empty ids (0L for
        // pawn), i.e. the payout is a loan. A loan without an id needs a contract number and a
        // company.
        if(o.leasing.idLeasing.equals("") && o.pozyczkaFirmowa.idPozyczkaFirmowa.equals("") && o.lombardowa.idLombardowa.equals(0L)) {
            if(
                    o.pozyczka.idPozyczka.equals("")
                            &&
                            o.pozyczka.numerUmowy.equals("")
            ) {
                editNumerUmowy.setError("Numer umowy jest wymagany, jeżeli nie wskazano pożyczki");
                editNumerUmowy.requestFocus();
                return false;
            }
            if(
                    o.pozyczka.idFirma.equals("")
                    &&
                    o.pozyczka.idPozyczka.equals("")
            ) {
                // A missing company is reported on the contract number field.
                editNumerUmowy.setError("Wybranie firmy jest wymagane, jeżeli nie wskazano pożyczki");
                editNumerUmowy.requestFocus();
                return false;
            }
        }
        try {
            // The amount must parse and be above zero. For example, "0" and "-5" fail here, and
            // "abc" fails through the NumberFormatException catch.
            if (Double.parseDouble(o.kwotaWyplaty) <= 0) {
                editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
                editKwota.requestFocus();
                return false;
            }
        } catch (NumberFormatException n) {
            editKwota.setError(getResources().getString(R.string.cashin_amount_incorrect));
            editKwota.requestFocus();
            return false;
        }
        return true;
    }

    private void showAlert(String message) {
        // Confirming this alert also finishes the activity, so every path that uses it leaves the
        // payout screen.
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
     * Same dialog as showAlert, except that OK only dismisses it and the screen stays open.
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


}
