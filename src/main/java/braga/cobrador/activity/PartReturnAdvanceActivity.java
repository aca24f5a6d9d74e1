/*
 * Screen for returning part of an advance. On every resume it fetches the advance list with
 * getAdvanceReturnDetails, fills the spinner with Zaliczka items, and copies the chosen item's
 * maxAmount into the amount field. The return button accepts at most one press every 3 seconds. It
 * copies the typed amount into the selected Zaliczka, checks it against maxAmount in
 * isOperationOk, and sends it with returnPartAdvance. Server-side errors arrive as a list from
 * Error.importFromJSONObject and are shown in a toast before the screen closes. Parse and
 * transport failures go through showAlert, which closes the screen, while showMessage keeps it
 * open.
 */
package braga.cobrador.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.MainActivity;
import braga.cobrador.R;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.model.Error;
import braga.cobrador.model.Zaliczka;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartReturnAdvanceActivity extends AppCompatActivity  {
    /**
     * Time of the last accepted press, in elapsedRealtime milliseconds. It starts at 0, so the
     * first press passes as long as more than 3 s have passed since boot.
     */
    private long mLastClickTime = 0;

    Spinner spinnerAdvance;
    EditText amount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_part_return_advance);
        spinnerAdvance = findViewById(R.id.part_return_advance_spinner);
        amount = findViewById(R.id.part_return_advance_text);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Because this runs on every resume, the adapter and listener are rebuilt each time the
        // screen returns. A new adapter starts again at its first item, so an amount typed earlier
        // is replaced by that item's maxAmount.
        new CobradorApiClient().getAdvanceReturnDetails(new HttpResponseHandler() {
            @Override
            public void handleResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    ArrayList<Error> errors = Error.importFromJSONObject(jo);
                    // An empty error list is the only success signal; the "advance" array is read
                    // only in that case.
                    if (errors.size() == 0) {
                        JSONArray advance = jo.getJSONArray("advance");
                        spinnerAdvance.setAdapter(Zaliczka.getAdapterForSpinner(advance, getBaseContext(), R.layout.spinner_select_item));
                        spinnerAdvance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                Zaliczka zaliczka = (Zaliczka) parent.getItemAtPosition(position);
                                // The field is pre-filled with the full maxAmount; the user lowers
                                // it for a partial return, and isOperationOk rejects anything
                                // above it.
                                amount.setText(zaliczka.maxAmount);
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for (Error error : errors) {
                            sb.append(error.description).append('\n');
                        }
                        // The toast uses MainActivity's context because this screen is finished on
                        // the very next line.
                        Toast.makeText(MainActivity.getContext(), sb.toString(), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (Throwable th) {
                    // A body that is not JSON, or that has no "advance" array, lands here. The
                    // alert then closes the screen when OK is pressed, and the message may be
                    // null.
                    showAlert(th.getMessage());
                }
            }
            // A transport error ends in showAlert, whose OK button closes the screen.
            @Override
            public void handleError(int error) {
                showAlert("Błąd komunikacji z serwerem: " + error);
            }
        });
    }

    public void onClickReturnZaliczka(View view) {
        // Example: an accepted press at 10000 ms blocks a press at 12500 ms (2500 < 3000), while a
        // press at 13100 ms is accepted. The timestamp is stored before validation, so a press
        // rejected by isOperationOk also blocks a retry for 3 s.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // Needs a selected item, which is missing until the list has loaded. The typed text is
        // copied into it before validation and is what gets sent.
        final Zaliczka zaliczka = (Zaliczka)spinnerAdvance.getSelectedItem();
        if (zaliczka == null) {
            showMessage("Wybierz firmę zaliczki");
            return;
        }
        zaliczka.amount = amount.getText().toString();
        if (isOperationOk(zaliczka)) {
            new CobradorApiClient().returnPartAdvance(zaliczka, new HttpResponseHandler() {
                @Override
                public void handleResponse(String response) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        ArrayList<Error> errors = Error.importFromJSONObject(jo);
                        // Both branches finish the screen, so after a server-side rejection the
                        // user must reopen it to try again.
                        if (errors.size() == 0) {
                            Toast.makeText(MainActivity.getContext(), "Zaliczka zwrócona", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            StringBuilder sb = new StringBuilder();
                            for (Error error : errors) {
                                sb.append(error.description).append('\n');
                            }
                            Toast.makeText(MainActivity.getContext(), sb.toString(), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (Throwable th) {
                        showAlert(th.getMessage());
                    }
                }
                @Override
                public void handleError(int error) {
                    showAlert("Błąd komunikacji z serwerem: " + error);
                }
            });
        }
    }

    /**
     * Checks run in order and stop at the first failure. The company must be set, the amount must
     * be above zero, and the amount must not exceed maxAmount. For example, with maxAmount "500",
     * an amount of "600" gives the too-much error, "0" gives the incorrect error, and "500"
     * passes.
     */
    private boolean isOperationOk(Zaliczka zaliczka) {
        if (zaliczka.idCompany == null) {
            showMessage("Wybierz firmę zaliczki");
            return false;
        }
        try {
            // Double.parseDouble accepts only a dot as the decimal separator. So "12,50", an empty
            // field or letters throw NumberFormatException and show the incorrect-amount error.
            if (Double.parseDouble(zaliczka.amount) <= 0) {
                amount.setError(getResources().getString(R.string.cashin_amount_incorrect));
                amount.requestFocus();
                return false;
            }
            // A maxAmount that cannot be parsed also ends in the catch below, and is reported as
            // an incorrect typed amount.
            if (Double.parseDouble(zaliczka.maxAmount) < Double.parseDouble(zaliczka.amount)) {
                amount.setError(getResources().getString(R.string.cashin_amount_toomuch));
                amount.requestFocus();
                return false;
            }
        }
        catch (NumberFormatException e) {
            amount.setError(getResources().getString(R.string.cashin_amount_incorrect));
            amount.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Used where the screen cannot continue: OK both cancels the dialog and finishes the activity.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", (dialog, id) -> {
            dialog.cancel();
            this.finish();
        });
        builder.show();
    }

    /**
     * Used for validation problems the user can correct; OK only dismisses the dialog.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", (dialog, id) -> dialog.cancel());
        builder.show();
    }
}
