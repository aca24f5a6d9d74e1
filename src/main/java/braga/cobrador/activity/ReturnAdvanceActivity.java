/*
 * Shows the total advance to return and sends it back to the server. Each onResume fetches the
 * total with getAdvanceReturn, displays it formatted and stores it in amount; the button handler
 * sends that stored amount with returnAdvance. In both calls, a non-empty error list from the
 * response is joined into one toast and the screen closes. A response that cannot be read, or an
 * HTTP error, opens an alert that closes the screen when dismissed.
 */
package braga.cobrador.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.MainActivity;
import braga.cobrador.R;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReturnAdvanceActivity extends AppCompatActivity {

    protected TextView amoutText;

    protected Button returnButton;

    /**
     * Null until the first fetch succeeds, and the button handler ignores taps while it is null.
     * Each later resume overwrites it.
     */
    protected Double amount;
    private long mLastClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_advance);
        this.amoutText = this.findViewById(R.id.return_advanve_text);
        this.returnButton = this.findViewById(R.id.return_advanve_button);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CobradorApiClient client = new CobradorApiClient();
        // Fetched on every resume, so the shown and stored amount is refreshed each time the
        // screen comes back.
        client.getAdvanceReturn(new HttpResponseHandler() {
            @Override
            public void handleResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // An empty error list marks success; if amountTotal is then missing, getDouble
                    // throws JSONException and the alert is shown.
                    ArrayList<braga.cobrador.model.Error> errors = braga.cobrador.model.Error.importFromJSONObject(result);
                    if (errors.size() == 0) {
                        Double amount = result.getDouble("amountTotal");
                        String text = getString(R.string.sum_of_advance) + Utils.formatMoney(amount);
                        amoutText.setText(text);
                        ReturnAdvanceActivity.this.amount = amount;
                    } else {
                        // Each error description ends in a newline, so two errors give two lines
                        // in one toast.
                        StringBuilder errorMsg = new StringBuilder();
                        for (braga.cobrador.model.Error erorr : errors) {
                            errorMsg.append(erorr.description);
                            errorMsg.append('\n');
                        }
                        Toast.makeText(MainActivity.getContext(), errorMsg.toString(), Toast.LENGTH_SHORT).show();
                        ReturnAdvanceActivity.this.finish();
                    }
                } catch (Throwable e) {
                    showAlert(e.getMessage());
                }
            }

            @Override
            public void handleError(int status) {
                showAlert("Błąd komunikacji z serwerem: " + status);
            }
        });
    }

    /**
     * Ignores taps before the first fetch has filled the amount, and within 3000 ms of the
     * previous one. Sends the amount from the last fetch. The screen closes whether the server
     * accepts or returns errors.
     */
    public void onClickReturnAdvanceButton(View view) {
        if (this.amount == null || SystemClock.elapsedRealtime() - mLastClickTime < 3000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        CobradorApiClient client = new CobradorApiClient();

        client.returnAdvance(this.amount, new HttpResponseHandler() {
            @Override
            public void handleResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    ArrayList<braga.cobrador.model.Error> errors = braga.cobrador.model.Error.importFromJSONObject(result);
                    if (errors.size() == 0) {
                        Toast.makeText(MainActivity.getContext(), "Zaliczki zaakceptowane", Toast.LENGTH_SHORT).show();
                        ReturnAdvanceActivity.this.finish();
                    } else {
                        StringBuilder errorMsg = new StringBuilder();
                        for (braga.cobrador.model.Error erorr : errors) {
                            errorMsg.append(erorr.description);
                            errorMsg.append('\n');
                        }
                        Toast.makeText(MainActivity.getContext(), errorMsg.toString(), Toast.LENGTH_SHORT).show();
                        ReturnAdvanceActivity.this.finish();
                    }
                } catch (Throwable e) {
                    // Reached when the reply is not valid JSON or cannot be read as an error list;
                    // the alert then closes the screen.
                    showAlert(e.getMessage());
                }
            }

            @Override
            public void handleError(int status) {
                showAlert("Błąd komunikacji z serwerem: " + status);
            }
        });
    }

    /**
     * OK both dismisses the dialog and finishes the activity, so every alert here ends the screen.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReturnAdvanceActivity.this,R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", (dialog, id) -> {
            dialog.cancel();
            ReturnAdvanceActivity.this.finish();
        });
        builder.show();
    }

}
