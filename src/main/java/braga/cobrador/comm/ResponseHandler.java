/*
 * Callback for HttpAsyncClient; code -1 goes to handleException, others go to handleResponse.
 */
package braga.cobrador.comm;

public interface ResponseHandler {
    void handleResponse(ResponseInfo response);
    void handleException(ResponseInfo response);
}
