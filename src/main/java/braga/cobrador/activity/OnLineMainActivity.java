/*
 * Online menu screen whose buttons each open one online form, but only after
 * ConditionsChecker.checkBase passes for this activity. On every resume, two rows of the layout
 * are shown or hidden according to the NOWY_MIP_ENABLER setting read through UstawienieDAO. A
 * permission-result callback shows a local alert when the first requested permission was denied;
 * that alert only dismisses itself and leaves the menu open.
 */
package braga.cobrador.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.R;
import braga.cobrador.activity.online.DoreczPrzekazActivity;
import braga.cobrador.activity.online.NadajPrzekazActivity;
import braga.cobrador.activity.online.OdnowieniePozyczkiActivity;
import braga.cobrador.activity.online.OdnowienieWierzytelnosciActivity;
import braga.cobrador.activity.online.PapierowePotwierdzanieEmailActivity;
import braga.cobrador.activity.online.PrzekazActivity;
import braga.cobrador.activity.online.StartProcesuPotwierdzeniaDanychTeleadresowychlActivity;
import braga.cobrador.activity.online.WyplataPozyczkiActivity;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.utils.ConditionsChecker;

public class OnLineMainActivity  extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_online);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The setting is read again on every resume, so a change made while another screen was on
        // top takes effect as soon as the user comes back to this menu.
        setVisibleMainButtons();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    public void onClickStartRenewForm(View view) {
        // When checkBase returns false, no activity is started and this method shows nothing
        // itself. Every other click handler below uses the same gate.
        if (ConditionsChecker.checkBase(this, this)) {
            Intent intent = new Intent(this, OdnowieniePozyczkiActivity.class);
            startActivity(intent);
        }
    }

    public void onClickStartRenewWierzytelnoscForm(View view) {
        if (ConditionsChecker.checkBase(this, this)) {
            Intent intent = new Intent(this, OdnowienieWierzytelnosciActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Unlike the alerts on the form screens, OK here only cancels the dialog, so the menu stays
     * open.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, so if the first permission is granted and a later one
        // denied, no alert appears. An empty array, which a cancelled request can produce, is
        // skipped by the length test.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
            showAlert("Uprawnienia do odczytu lokalizacji i BlueTooth są wymagane." + String.join(", ", permissions));
        }
    }

    public void onClickStartWyplata(View view) {
        if (ConditionsChecker.checkBase(this, this)) {
            Intent intent = new Intent(this, WyplataPozyczkiActivity.class);
            startActivity(intent);
        }
    }

    public void onClickStartPotwierdzenieDanychAdresowych(View view) {
        if (ConditionsChecker.checkBase(this, this)) {
            Intent intent = new Intent(this, PapierowePotwierdzanieEmailActivity.class);
            startActivity(intent);
        }
    }

    public void onClickStartProcesWeryfikacjiDanychTeleadresowychForm(View view) {
        if (ConditionsChecker.checkBase(this, this)) {
            Intent intent = new Intent(this, StartProcesuPotwierdzeniaDanychTeleadresowychlActivity.class);
            startActivity(intent);
        }
    }

    public void onClickStartPrzekazForm(View view) {
        if (ConditionsChecker.checkBase(this, this)) {
            Intent intent = new Intent(this, PrzekazActivity.class);
            startActivity(intent);
        }
    }

    public void onClickStartNadajPrzekazForm(View view) {
        if (ConditionsChecker.checkBase(this, this)) {
            Intent intent = new Intent(this, NadajPrzekazActivity.class);
            startActivity(intent);
        }
    }

    public void onClickStartDoreczPrzekazForm(View view) {
        if (ConditionsChecker.checkBase(this, this)) {
            Intent intent = new Intent(this, DoreczPrzekazActivity.class);
            startActivity(intent);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the two rows' space in the layout, so the rows around them
     * do not shift when the setting is off.
     */
    protected void setVisibleMainButtons() {
        try {
            // Only the exact string "true" turns the rows on; "TRUE" or "1" counts as off. A
            // missing setting or a null wartosc throws, and the catch below leaves the rows as
            // they currently are.
            if (UstawienieDAO.get("NOWY_MIP_ENABLER").wartosc.equals("true")) {
                findViewById(R.id.main_online_activiti_05_line).setVisibility(View.VISIBLE);
                findViewById(R.id.main_online_activiti_06_line).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.main_online_activiti_05_line).setVisibility(View.INVISIBLE);
                findViewById(R.id.main_online_activiti_06_line).setVisibility(View.INVISIBLE);
            }
        }
        catch (Throwable th) {
            // Any failure is only logged; the screen stays usable with whatever visibility the
            // rows already had.
            th.printStackTrace();
        }
    }

}
