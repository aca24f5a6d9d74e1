package braga.cobrador.comm;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Wysyłanie zapytań w trybie async i z obsługą odpowiedzi przez callback
 * Używać dla API ESB
 */
class EsbHttpAsyncClient extends HttpAsyncClient {

    public EsbHttpAsyncClient(ResponseHandler responseHandler) {
        super(responseHandler);
    }

    /**
     * Puts the ESB base URL straight in front of the path, with no "/mobi.v2" segment. For
     * example, "/transference.v1/przekaz" is appended to the ESB host.
     */
    @Override
    protected URL prepareUrl(Request request) throws MalformedURLException {
        return new URL(HttpAsyncTask.getEsbBaseUrl() + request.apiUrl);
    }
}
