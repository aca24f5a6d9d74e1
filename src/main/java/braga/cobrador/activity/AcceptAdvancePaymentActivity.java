/*
 * Shows the total of advance payments fetched from the server and lets the user accept it with one
 * button. Each onResume sends a request; a reply without errors shows the total and stores it in
 * amount, which the accept handler needs before it sends anything. Accepting posts that same
 * amount back. A reply with errors shows them in a toast and closes the screen. Parse failures and
 * HTTP errors open an alert whose OK button also closes the screen.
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
import braga.cobrador.model.Error;

import java.util.ArrayList;

import org.json.JSONObject;

public class AcceptAdvancePaymentActivity extends AppCompatActivity {

    protected String amount;
    protected TextView amoutText;
    protected Button acceptButton;
    private long mLastClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advance_payment);

        amoutText = findViewById(R.id.amount_advance_text);
        acceptButton = findViewById(R.id.amount_advance_accept_button);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The request is sent again on every resume, so the total shown and stored is refreshed,
        // for example after returning from another screen.
        new CobradorApiClient().getAdvancePayment(new HttpResponseHandler() {
            @Override
            public void handleResponse(String response) {
                try {
                    JSONObject responseJSON  = new JSONObject(response);
                    ArrayList<Error> errors = Error.importFromJSONObject(responseJSON);
                    if(errors.size() == 0) {
                        String amountTotal = responseJSON.getString("amountTotal");
                        amoutText.setText("Suma zaliczek: " + amountTotal);
                        // amount stays null until this response arrives; acceptance is refused
                        // until then.
                        amount = amountTotal;
                    }
                    else{
                        // Error descriptions are joined with a newline after each one. Errors "A"
                        // and "B" give "A\nB\n".
                        String errorStr = "";
                        for(Error error:errors){
                            errorStr += error.description;
                            errorStr += "\n";
                        }
                        Toast.makeText(MainActivity.getContext(),errorStr, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (Throwable t) {
                    showAlert(t.getMessage());
                }
            }

            @Override
            public void handleError(int httpStatusCode) {
                showAlert("Błąd komunikacji z serwerem: " + httpStatusCode);
            }
        });

    }

    public void onClickAcceptAdvancePaymentButton(View v) {
        // Taps before the total has arrived, and within 3000 ms of the last accepted one, are
        // dropped. elapsedRealtime is monotonic, so changing the clock does not affect this.
        if (amount == null || SystemClock.elapsedRealtime() - mLastClickTime < 3000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        registerOperation();
    }

    private void registerOperation(){
        // Sends the total that was last fetched. A success and a reply with errors both close the
        // screen; only the toast text differs.
        new CobradorApiClient().acceptAdvancePayment(amount, new HttpResponseHandler() {
            @Override
            public void handleResponse(String response) {
                try {
                    JSONObject responseJSON  = new JSONObject(response);
                    ArrayList<Error> errors = Error.importFromJSONObject(responseJSON);
                    if(errors.size() == 0) {
                        Toast.makeText(MainActivity.getContext(),"Zaliczki zaakceptowane", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    else{
                        String errorStr = "";
                        for(Error error:errors){
                            errorStr += error.description;
                            errorStr += "\n";
                        }
                        Toast.makeText(MainActivity.getContext(),errorStr, Toast.LENGTH_SHORT).show();
                        finish();

                    }
                } catch (Throwable t) {
                    showAlert(t.getMessage());
                }
            }

            @Override
            public void handleError(int httpStatusCode) {
                showAlert("Błąd komunikacji z serwerem: " + httpStatusCode);
            }
        });
    }

    /**
     * Used for parse exceptions and HTTP errors. Dismissing with OK also finishes the activity, so
     * the user cannot stay on a screen without a valid state.
     */
    private void showAlert(String message){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        alertDialogBuilder.setTitle("Alert");
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setIcon(R.drawable.ic_error_red_24dp);
        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

        alertDialogBuilder.show();
    }

}
