/*
 * Runs one HTTP request on a background thread and passes the result to a ResponseHandler on the
 * UI thread. doInBackground takes the URL from the overridable prepareUrl, configures the
 * connection, writes any body as UTF-8, reads the reply and checks its "serial" field. Every
 * failure becomes code -1, which is the only value onPostExecute uses to pick a handler method.
 */
package braga.cobrador.comm;

import android.os.AsyncTask;

import braga.cobrador.dao.UstawienieDAO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAsyncClient extends AsyncTask<Request, Void, ResponseInfo> {

    protected final ResponseHandler responseHandler;
    protected final String apiUrl = "/mobi.v2";


    public HttpAsyncClient(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    protected ResponseInfo doInBackground(Request... requestObjects) {
        ResponseInfo responseInfo = new ResponseInfo();
        try {
            // Exactly one Request is allowed per execute; otherwise the catch below returns code
            // -1 with this message.
            if (requestObjects.length != 1) {
                throw new RuntimeException("CB:20701 Błąd przekazania parametrów api");
            }
            Request requestObject = requestObjects[0];
            URL url = prepareUrl(requestObject);
            HttpURLConnection conn = prepareConnectionObj(requestObject, url);

            // The body defaults to "", so a GET writes nothing; a non-empty body needs a method
            // for which output is enabled.
            if (requestObject.body.length() > 0) {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(requestObject.body);
                writer.flush();
                writer.close();
                os.close();
            }
            setResponse(responseInfo, conn);

            // sprawdzam pole serial
            try {
                // For a 200 reply to a request with a body, when both JSON objects hold "serial",
                // a mismatch fails the call and a match sets checkedIntegrity; otherwise the flag
                // stays false. Non-JSON text becomes an IOException without a message, which
                // leaves response null.
                if (responseInfo.code == 200 && requestObject.body.length() > 0) {
                    JSONObject requestBody = new JSONObject(requestObject.body);
                    JSONObject response = new JSONObject(responseInfo.response);
                    if (response.has("serial") && requestBody.has("serial")) {
                        if (!response.getString("serial").equals(requestBody.getString("serial"))) {
                            throw new IOException("CB:20702 Błąd kontroli spójności danych");
                        } else {
                            responseInfo.checkedIntegrity = true;
                        }
                    }
                }
            } catch( JSONException ignore) {
                throw new IOException();
            }


        } catch (Throwable e) {
            // Any failure gives code -1 and replaces any text already read with the exception
            // message.
            e.printStackTrace();
            try {
                responseInfo.code = -1;
                responseInfo.response = e.getMessage();
            } catch (Throwable ignored) {
            }
        }
        return responseInfo;
    }

    private void setResponse(ResponseInfo responseInfo, HttpURLConnection conn) throws IOException {
        responseInfo.code = conn.getResponseCode();

        InputStream is;
        // This throws for error statuses such as 404 or 500, so the error body is read instead and
        // code is forced to -1. That sends the reply to handleException, where getError can parse
        // it.
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            //400, 404, 500 - strony z błędami
            is = conn.getErrorStream();
            responseInfo.code = -1;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        responseInfo.response = "";
        String line;

        // Lines are joined without separators.
        while ((line = reader.readLine()) != null) {
            // response will also include error response
            responseInfo.response += line;
        }
    }

    private HttpURLConnection prepareConnectionObj(Request requestObject, URL url) throws IOException {
        HttpURLConnection conn;
        if (url.getProtocol().equals("http")) {
            conn = (HttpURLConnection) url.openConnection();
        } else {
            conn = (HttpsURLConnection) url.openConnection();
        }
        conn.setRequestMethod(requestObject.httpMethod);
        conn.setDoInput(true);
        // Only these methods enable output; with output disabled, writing a body fails at
        // getOutputStream.
        if ("POST".equals(requestObject.httpMethod) ||
                "PUT".equals(requestObject.httpMethod) ||
                "PATCH".equals(requestObject.httpMethod) ||
                "DELETE".equals(requestObject.httpMethod)
        ) {
            conn.setDoOutput(true);
        } else {
            conn.setDoOutput(false);
        }
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Content-Length", Integer.toString(requestObject.body.getBytes().length));

        try {
            // A missing token is only reported; the request still goes out without an
            // Authorization header.
            String token = UstawienieDAO.get("TOKEN").wartosc;
            conn.setRequestProperty("Authorization", "Bearer " + token);
        } catch (Throwable t) {
            Telemetry.telemetryException("Brak tokenu mobi.v2", t);
        }
        return conn;
    }

    protected URL prepareUrl(Request requestObject) throws MalformedURLException {
        // For the request path "/x" this gives baseUrl + "/mobi.v2/x"; EsbHttpAsyncClient replaces
        // the whole prefix with the ESB address.
        return new URL(HttpAsyncTask.baseUrl + apiUrl + requestObject.apiUrl);
    }

    @Override
    protected void onPostExecute(ResponseInfo response) {
        if (response.code.equals(-1)) { // error
            responseHandler.handleException(response);
        } else {
            responseHandler.handleResponse(response);
        }
    }
}
