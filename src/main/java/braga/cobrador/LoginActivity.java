/*
 * Logs a user in with a login and password and, on success, stores the returned token and user
 * details as settings, then closes the screen. The button or the keyboard's done action calls
 * attemptLogin, which checks the fields, shows the spinner and starts a UserLoginTask. The task
 * calls Uzytkownik.login; on success it saves the "jwt" value under TOKEN and then calls
 * CobradorApiClient.getUserInfo. The mAuthTask field stops a second attempt while one is running.
 * Each failure path clears mAuthTask and brings the form back, except the unexpected-status path,
 * which closes the app's activities.
 */
package braga.cobrador;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.HttpAsyncTask;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Ustawienie;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.ZarejestrujTokenFirebaseOperation;
import braga.cobrador.services.SynchronizeService;

import org.json.JSONObject;

/**
 * A login screen that offers login via login/password.
 */
public class LoginActivity extends AppCompatActivity {

    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;
    /**
     * Non-null from the moment a request starts until a failure path clears it. The success paths
     * finish the activity and leave it set, so the form cannot be submitted again.
     */
    private UserLoginTask mAuthTask = null;
    private TextView version;

    /**
     * Holds the credentials of one attempt and chains two requests: login first, then user info
     * once the token is stored.
     */
    public class UserLoginTask {

        private final String login;
        private final String haslo;

        UserLoginTask(String login, String haslo) {
            this.login = login;
            this.haslo = haslo;
            
        }

        public void execute(){
            Uzytkownik.login(login, haslo, new HttpResponseHandler() {
                @Override
                public void handleResponse(String response) {
                    // The existing TOKEN setting is reused if there is one; otherwise a new one is
                    // keyed "TOKEN". Either way the save below stores the new token under that
                    // key.
                    Ustawienie ustawienie;
                    try {
                        ustawienie = UstawienieDAO.get("TOKEN");
                    } catch (BrakDanychException e) {
                        ustawienie = new Ustawienie();
                        ustawienie.klucz = "TOKEN";
                    }

                    try {
                        JSONObject jobj = new JSONObject(response);
                        // getString throws JSONException when "jwt" is absent. The outer catch
                        // then restores the form as a failed user-info request does, and no user
                        // info is requested.
                        ustawienie.wartosc = jobj.getString("jwt");
                        UstawienieDAO.save(ustawienie);

                        // The instance is not kept, so anything it does happens in its
                        // constructor. It runs only after the token has been saved.
                        new ZarejestrujTokenFirebaseOperation();


                        // The user-info request is sent only after the token is saved, in case the
                        // client reads the stored token.
                        new CobradorApiClient().getUserInfo(new HttpResponseHandler() {
                            @Override
                            public void handleResponse(String responseUserInfo) {
                                try {

                                    JSONObject jsonObject = new JSONObject(responseUserInfo);
                                    // If "user" is missing or null, nothing is stored and
                                    // IS_LOGGED_IN stays unset, but the activity still finishes
                                    // below.
                                    if (!jsonObject.isNull("user")){
                                        jsonObject = jsonObject.getJSONObject("user");

                                        // If one of the getString calls fails on a missing key,
                                        // the values written before it stay saved and IS_LOGGED_IN
                                        // is not written. The catch then reports the error and the
                                        // screen still finishes.
                                        UstawienieDAO.setValue("IDFIRMAINKASO", jsonObject.getString("idFirma"));
                                        UstawienieDAO.setValue("FULLNAME", jsonObject.getString("fullName"));
                                        UstawienieDAO.setValue("IDUSER", jsonObject.getString("idUser"));
                                        UstawienieDAO.setValue("LOGIN", jsonObject.getString("login"));
                                        UstawienieDAO.setValue("TELEFON", jsonObject.getString("phone"));
                                        UstawienieDAO.setValue("IS_LOGGED_IN", "1");
                                    }
                                } catch (Throwable e) {
                                    Telemetry.telemetryException("UserInfoOfflineSync", e);
                                    SynchronizeService.sendToast("CB:10701 Brak połączenia z Internetem");
                                }

                                // Runs after the success path and after the catch, so any response
                                // that reaches this handler closes the login screen.
                                finish();

                            }

                            @Override
                            public void handleError(int httpStatusCode) {
                                Log.d("CobradorLog", "Błąd pobrania danych użytkownika");
                                Toast.makeText(getBaseContext(),R.string.error_server,Toast.LENGTH_SHORT).show();
                                showProgress(false);
                                mAuthTask = null;

                            }
                        });


                    } catch (Throwable e) {
                        e.printStackTrace();
                        Toast.makeText(getBaseContext(),R.string.error_server,Toast.LENGTH_SHORT).show();
                        showProgress(false);
                        mAuthTask = null;
                    }
                }

                @Override
                public void handleError(int httpStatusCode) {
                    // A 403 is the only status treated as wrong credentials. The form comes back
                    // for another try.
                    if (httpStatusCode == 403) {
                        Toast.makeText(getBaseContext(),R.string.error_invalid_email,Toast.LENGTH_SHORT).show();
                        showProgress(false);
                        mAuthTask = null;
                    } else {
                        Toast.makeText(getBaseContext(),"Wystąpił nieoczekiwany błąd: "+ httpStatusCode +" podczas logowania. Aplikacja zostanie zamknięta",Toast.LENGTH_SHORT).show();
                        // Any other status, such as 500, shows the code in the message and closes
                        // every activity in this task below and including this one.
                        finishAffinity();
                    }
                }
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // Set up the login form.
        mEmailView = findViewById(R.id.email);

        mPasswordView = findViewById(R.id.password);
        // IME_NULL covers the hardware Enter key, which sends no editor action. Any other action
        // is left to the default handling.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mEmailSignInButton = findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);

        version = findViewById(R.id.login_version);
        // With versionName "1.2" and versionCode 3, the label reads "ver: 1.2 (3)". If the lookup
        // fails, the label keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String ver= "ver: "+ pInfo.versionName + " ("+ pInfo.versionCode +")";
            version.setText(ver);

        } catch(Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends the whole process after the normal back handling, so no other activity or service
        // of the app keeps running.
        System.exit(0);

    }



    /**
     * Attempts to sign in with the account specified by the login form.
     * If fields are missing, the errors are presented and no actual
     * login attempt is made.
     */
    private void attemptLogin() {
        // Ignores taps while a request is in flight. See mAuthTask.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_is_required));
            focusView = mPasswordView;
            cancel = true;
        }


        // Check that a login was entered.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off the login request.
            showProgress(true);
            mAuthTask = new UserLoginTask(email, password);
            mAuthTask.execute();
        }
    }


    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // Visibility is set at once and again when the fade ends, so the views end up in the right
        // state even if the animation is skipped. Each call replaces the previous listener, so an
        // older animation's end handler does not override a newer call.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }



    @Override
    protected void onResume() {
        super.onResume();

        // The test check comes first, so if both flags are set the test background is used. In
        // normal mode the layout's own background stays.
        if(HttpAsyncTask.isTest()){
            View loginForm = findViewById(R.id.login_form);
            loginForm.setBackgroundResource(R.drawable.bg_main_demo);
        }else if(HttpAsyncTask.isDev()){
            View loginForm = findViewById(R.id.login_form);
            loginForm.setBackgroundResource(R.drawable.bg_main_dev);
        }

        mEmailView.requestFocus();

    }
}
