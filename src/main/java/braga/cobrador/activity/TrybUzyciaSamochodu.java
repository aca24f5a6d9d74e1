/*
 * Records company car events (start or end of the working day, switch to private or service use)
 * together with an odometer reading. Stored settings decide which buttons initWidgets shows. Each
 * button stores an event type and reveals the second step, where onClickSendData validates the
 * reading against the stored one, updates local settings and sends a MotoZdarzenie before closing.
 */
package braga.cobrador.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.MotoZdarzenie;
import braga.cobrador.model.Ustawienie;
import braga.cobrador.utils.Utils;

public class TrybUzyciaSamochodu extends AppCompatActivity {
    Button rozpocznijDzien;
    Button zakonczDzien;
    Button trybPrywatny;
    Button trybSluzbowy;
    Button sendData;
    EditText stanLicznika;
    LinearLayout drugiKrok;

    /**
     * Event type picked by one of the four buttons; empty means none picked, and checkData then
     * refuses to send.
     */
    String rodzajZdarzenia = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tryb_uzycia_samochodu);
    }


    /**
     * Widgets are set up on every resume, which also clears the chosen event and hides the second
     * step.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initWidgets();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    protected void initWidgets(){
        rozpocznijDzien = findViewById(R.id.rozpocznij_dzien);
        zakonczDzien = findViewById(R.id.zakoncz_dzien);
        trybPrywatny = findViewById(R.id.samochod_do_uzytku_prywatnego);
        trybSluzbowy = findViewById(R.id.samochod_do_uzytku_sluzbowego);
        sendData = findViewById(R.id.send_data_button);
        stanLicznika = findViewById(R.id.stan_licznika);
        drugiKrok = findViewById(R.id.yemoto_drugi_krok);
        drugiKrok.setVisibility(View.GONE);

        rodzajZdarzenia = "";

        try {
            // Only the exact value "Prywatny" counts as private mode; any other value, or a
            // missing setting, shows the button for switching to private use.
            if (UstawienieDAO.get("TRYB_UZYCIA_SAMOCHODU").wartosc.equals("Prywatny")) {
                trybPrywatny.setVisibility(View.INVISIBLE);
                trybSluzbowy.setVisibility(View.VISIBLE);
            } else {
                trybSluzbowy.setVisibility(View.INVISIBLE);
                trybPrywatny.setVisibility(View.VISIBLE);
            }
        } catch (BrakDanychException e) {
            trybSluzbowy.setVisibility(View.INVISIBLE);
            trybPrywatny.setVisibility(View.VISIBLE);
        }

        if (Ustawienie.czyRozpoczetyDzien()) {
            rozpocznijDzien.setVisibility(View.INVISIBLE);
            zakonczDzien.setVisibility(View.VISIBLE);
        } else {
            rozpocznijDzien.setVisibility(View.VISIBLE);
            zakonczDzien.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The four click handlers differ only in button label and event code; a later click overrides
     * an earlier choice.
     */
    public void onClickRozpocznijDzien(View view){
        sendData.setText(R.string.start_day);
        rodzajZdarzenia = "ROZPCZECIE_DNIA";
        drugiKrok.setVisibility(View.VISIBLE);
    }

    public void onClickZakonczDzien(View view){
        sendData.setText(R.string.end_day);
        rodzajZdarzenia = "ZAKONCZNIE_DNIA";
        drugiKrok.setVisibility(View.VISIBLE);
    }

    public void onClickTrybPrywatny(View view){
        sendData.setText(R.string.go_private_mode);
        rodzajZdarzenia = "TRYB_PRYWATNY";
        drugiKrok.setVisibility(View.VISIBLE);
    }

    public void onClickTrybSluzbowy(View view){
        sendData.setText(R.string.go_on_duty_mode);
        rodzajZdarzenia = "TRYB_SLUZBOWY";
        drugiKrok.setVisibility(View.VISIBLE);
    }

    /**
     * Only a valid reading leads to saving settings, sending and closing. Any exception is shown
     * by showAlert, whose OK also closes the screen.
     */
    public void onClickSendData(View view){
        try {
            if (checkData()) {
                // Settings are written before the event is sent, and an exception from
                // sendMotoEvent does not undo them.
                setSettings();

                CobradorApiClient client = new CobradorApiClient();
                MotoZdarzenie mz = new MotoZdarzenie();
                mz.dataZdarzenia = Utils.now();
                mz.stanLicznika = stanLicznika.getText().toString();
                mz.rodzajZdarzenia = rodzajZdarzenia;

                client.sendMotoEvent(mz);

                finish();
            }
        }catch(Throwable e){
            showAlert(e.getMessage());
        }
    }

    /**
     * Errors are set on the field without moving focus. Any exception, such as a non-numeric
     * reading or a missing stored reading, is reported as bad data.
     */
    private boolean checkData(){

        if(rodzajZdarzenia.equals("")){
            showMeessage(getString(R.string.select_operation));
            return false;
        }

        if(stanLicznika.getText().toString().equals("")){
            stanLicznika.setError(getString(R.string.no_counter_state));
            return false;
        }

        try {
            Double stan = Double.parseDouble(stanLicznika.getText().toString());
            if (stan <= 0.0) {
                stanLicznika.setError(getString(R.string.error_couter_state));
                return false;
            } else if (stan > 9999999.9) {
                stanLicznika.setError(getString(R.string.error_couter_state));
                return false;
            } else if (stan < Double.parseDouble(UstawienieDAO.get("STAN_LICZNIKA_SAMOCHODU").wartosc)) {
                stanLicznika.setError(getString(R.string.error_couter_too_small));
                return false;
            }else if (stan > Double.parseDouble(UstawienieDAO.get("STAN_LICZNIKA_SAMOCHODU").wartosc)+1000){
                stanLicznika.setError(getString(R.string.error_couter_too_big));
                return false;
            }
        }catch(Throwable e){
            stanLicznika.setError(getString(R.string.bad_data));
            return false;
        }

        return true;
    }

    /**
     * Maps the chosen event to the setting it changes; an empty or unknown event changes nothing.
     */
    private void setSettings(){
        if(rodzajZdarzenia.equals("ROZPCZECIE_DNIA")){
            UstawienieDAO.setValue("DATA_ROZPOCZETEGO_DNIA", Utils.now());

        }else if(rodzajZdarzenia.equals("ZAKONCZNIE_DNIA")){
            Ustawienie us = UstawienieDAO.get("DATA_ZAKONCZONEGO_DNIA");
            us.wartosc = Utils.now();
            UstawienieDAO.save(us);

        }else if(rodzajZdarzenia.equals("TRYB_PRYWATNY")){
            UstawienieDAO.setValue("TRYB_UZYCIA_SAMOCHODU", "Prywatny");

        }else if(rodzajZdarzenia.equals("TRYB_SLUZBOWY")){
            // If get throws here, the exception reaches onClickSendData's catch and no event is
            // sent.
            Ustawienie us = UstawienieDAO.get("TRYB_UZYCIA_SAMOCHODU");
            us.wartosc = "Służbowy";
            UstawienieDAO.save(us);
        }
    }


    /**
     * OK both dismisses the dialog and finishes the activity.
     */
    private void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(msg);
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
     * Unlike showAlert, OK only dismisses the dialog, so the user can still pick an operation.
     */
    private void showMeessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(msg);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
}
