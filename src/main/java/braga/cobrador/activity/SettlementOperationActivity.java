/*
 * Shows the server's cash-in and cash-out totals and sends them back as a settlement. Each
 * onResume disables the send button with a wait label and fetches the totals; only a response with
 * no errors stores both strings, shows them and enables the button. The send handler passes the
 * stored strings unchanged to sendSettlementOperation, and it finishes the screen on success or on
 * a server error list. Unlike the alerts on the other screens, showAlert here leaves the screen
 * open, and the button stays disabled if loading failed.
 */
package braga.cobrador.activity;

import android.content.DialogInterface;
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
import braga.cobrador.comm.Telemetry;

import java.util.ArrayList;

import org.json.JSONObject;

public class SettlementOperationActivity extends AppCompatActivity {

    protected TextView cashInTotalTextView;
    protected TextView cashOutTotalTextView;

    protected Button sendButton;

    /**
     * Kept as the strings the server returned and sent back without parsing; both are null until
     * the first successful fetch.
     */
    protected String cashInTotal;
    protected String cashOutTotal;
    private long mLastClickTime = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }


    /**
     * Dismissing only closes the dialog; the activity stays open.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettlementOperationActivity.this,R.style.Theme_AppCompat_Dialog_Alert);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settlement_operation);
        this.cashInTotalTextView = this.findViewById(R.id.cash_in_total);
        this.cashOutTotalTextView = this.findViewById(R.id.cash_out_total);
        this.sendButton = this.findViewById(R.id.send_settlement_operation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CobradorApiClient client = new CobradorApiClient();
        // The button stays disabled until a successful response fills both totals, so the send
        // button cannot be tapped before they are stored.
        this.sendButton.setEnabled(false);
        this.sendButton.setText(R.string.please_waint);
        client.getSettlementOperation(new HttpResponseHandler() {
            @Override
            public void handleResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    ArrayList<braga.cobrador.model.Error> errors = braga.cobrador.model.Error.importFromJSONObject(result);
                    if (errors.size() == 0) {
                    	// getString throws JSONException if a key is missing; the error goes to
                    	// telemetry and the alert, and the button stays disabled.
                    	cashInTotal = result.getString("cashInTotal");
                        cashInTotalTextView.setText("Suma wpłat: " + cashInTotal);
                        
                        cashOutTotal = result.getString("cashOutTotal");
                        cashOutTotalTextView.setText("Suma wypłat: " + cashOutTotal);

                        sendButton.setEnabled(true);
                        sendButton.setText(R.string.send_settlement_operation);
                    } else {
                        // Descriptions are joined with newlines into one toast, and then the
                        // screen closes.
                        String errorMsg = "";
                        for (braga.cobrador.model.Error erorr : errors) {
                            errorMsg += erorr.description;
                            errorMsg += "\n";
                        }
                        Toast.makeText(MainActivity.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        SettlementOperationActivity.this.finish();
                    }
                } catch (Throwable e) {
                    Telemetry.telemetryException("SettlementActivity", e);
                    showAlert(e.getMessage());
                }
            }

            @Override
            public void handleError(int status) {
                // An HTTP failure leaves the button disabled and the screen open. Leaving and
                // returning runs onResume, which retries the fetch.
                showAlert("Błąd komunikacji z serwerem: " + status);
            }
        });

    }

    public void onClickSendSettlementOperation(View view) {
        // Taps within 3000 ms of the last accepted one are ignored.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        CobradorApiClient client = new CobradorApiClient();

        // The totals go back exactly as fetched; a later onResume may replace them before the next
        // send.
        client.sendSettlementOperation(this.cashInTotal, this.cashOutTotal, new HttpResponseHandler() {
            @Override
            public void handleResponse(String response) {
                try {
                    String msg = "";
                    JSONObject result = new JSONObject(response);
                    ArrayList<braga.cobrador.model.Error> errors = braga.cobrador.model.Error.importFromJSONObject(result);
                    if (errors.size() == 0) {
                        msg = SettlementOperationActivity.this.getString(R.string.confirm_send_settlement_operation);
                        Toast.makeText(MainActivity.getContext(), msg, Toast.LENGTH_SHORT).show();
                        SettlementOperationActivity.this.finish();
                    } else {
                        String errorMsg = "";
                        for (braga.cobrador.model.Error erorr : errors) {
                            errorMsg += erorr.description;
                            errorMsg += "\n";
                        }
                        Toast.makeText(MainActivity.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        SettlementOperationActivity.this.finish();
                    }
                } catch (Throwable e) {
                    // A reply that cannot be read is logged and shown in an alert, but the screen
                    // stays open, so the send can be tried again after 3000 ms.
                    Telemetry.telemetryException("SettlementActivity", e);
                    showAlert(e.getMessage());
                }
            }

            @Override
            public void handleError(int status) {
                showAlert("Błąd komunikacji z serwerem: " + status);
            }
        });
    }
}
