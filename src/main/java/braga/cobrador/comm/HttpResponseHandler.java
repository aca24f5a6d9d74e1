/*
 * Callback for HttpAsyncTask: the reply text on success, otherwise the status code.
 */
package braga.cobrador.comm;

public interface HttpResponseHandler {
    void handleResponse(String response);
    void handleError(int code);
}
