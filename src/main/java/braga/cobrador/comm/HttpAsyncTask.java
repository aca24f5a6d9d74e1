/*
 * Sends a POST to baseUrl + "/mobi.v1/" + data[0], optionally with a "parameters=" body, and
 * reports either the reply text or the status code to an HttpResponseHandler. doInBackground
 * records failure in errorOccurred, which onPostExecute reads to pick the handler method. A 403
 * also logs the user out and broadcasts a request for the login form. The class also supplies the
 * base address that EsbHttpAsyncClient uses.
 */
package braga.cobrador.comm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAsyncTask extends AsyncTask<String, Void, ResponseInfo> {

    private final String apiUrl = "/mobi.v1/";
    private final HttpResponseHandler responseHandler;
    public static String OFFLINE = "offline";

    /**
     * Read once at class load from the "cobrador.url" system property, with a fallback.
     */
    public static final String baseUrl = System.getProperty("cobrador.url", "https://app.example");

    /**
     * Set on the background thread and read in onPostExecute; it is never reset, since a task runs
     * once.
     */
    private boolean errorOccurred = false;

    public HttpAsyncTask(HttpResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public static Boolean isTest() {
        return false;
    }

    public static Boolean isDev() {
        return false;
    }

    /**
     * isTest and isDev both return false, so this always yields the "cobrador.esb" property or its
     * default.
     */
    protected static String getEsbBaseUrl() {
        String baseUrl;
        if (isTest()) {
            baseUrl = "https://esb-test.example"; // TEST
        } else if (isDev()){
            baseUrl = "https://esb-dev.example"; // DEV
        } else {
            baseUrl = System.getProperty("cobrador.esb", "https://esb.example"); // PROD
        }
        return baseUrl;
    }

    @Override
    protected ResponseInfo doInBackground(String... data) {
        ResponseInfo responseInfo = new ResponseInfo();
        responseInfo.response = "";
        // Stays -1 if the call fails before a status is read, for example when data is empty.
        responseInfo.code = -1;
        try {
            URL url = new URL(baseUrl + apiUrl + data[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Every endpoint except "Auth" sends the stored token; a missing token is only
            // reported.
            if( ! data[0].equals("Auth")) {
                try {
                    String token = UstawienieDAO.get("TOKEN").wartosc;
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                } catch (Throwable t) {
                    Telemetry.telemetryException("Brak tokenu", t);
                }
            }
            // Only data[1] is sent, appended to "parameters=" without encoding.
            if(data.length > 1) {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write("parameters=" + data[1]);
                writer.flush();
                writer.close();
                os.close();
            }
            responseInfo.code = conn.getResponseCode();
            // A 204 reply has no body and reaches handleError(204).
            if(responseInfo.code == 204) {
                errorOccurred = true;
            }
            else if(responseInfo.code == 200) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while((line = reader.readLine()) != null)
                {
                    responseInfo.response += line;
                }
                //kontrola serial
                if(data.length == 4) {
                    JSONObject object;
                    String serverSerial;
                    try {
                        object = new JSONObject(responseInfo.response);
                        serverSerial = object.getString("serial");
                        String localSerial = data[2];
                        if( ! serverSerial.equals(localSerial)) {
                            throw new IOException("Niezgodność wartości pola serial");
                        }
                    } catch( JSONException e) {
                        throw new IOException("Brak pola serial w odpowiedzi");
                    }
                }
            }
            else if(responseInfo.code == 403) {
                try {
                    // A logout failure for missing data is ignored, so the login form is still
                    // shown.
                    Uzytkownik.logout();
                } catch (BrakDanychException ignored) {
                }
                sendShowLoginForm();
                errorOccurred = true;
            }
            else {
                errorOccurred = true;
            }
        } catch(Throwable e) {
            // Telemetry reports the failure; code keeps whatever status was already read.
            errorOccurred = true;
            Telemetry.telemetryException("HttpAsyncTask", e);
        }
        return responseInfo;
    }

    @Override
    protected void onPostExecute(ResponseInfo responseInfo) {
        // A null handler makes the call fire-and-forget.
        if(responseHandler != null) {
            if (errorOccurred) {
                responseHandler.handleError(responseInfo.code);
            } else {
                responseHandler.handleResponse(responseInfo.response);
            }
        }
    }

    private void sendShowLoginForm() {
        // The empty Bundle adds no extras; receivers get the action "FormChange" with
        // showLoginForm set to 1.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setAction("FormChange");
        intent.putExtra("showLoginForm", 1);
        intent.putExtras(bundle);
        Utils.getContext().sendBroadcast(intent);
    }
}
