package braga.cobrador.comm;

import android.os.AsyncTask;

import braga.cobrador.model.Klient;
import braga.cobrador.model.PrzekazGotowkowyType;
import braga.cobrador.model.ops.ZarejestrujPrzekazRequest;
import braga.cobrador.utils.Utils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the ESB transference API. Every call builds a Request and sends it through
 * EsbHttpAsyncClient, so paths resolve against the ESB base URL and not under "/mobi.v2".
 */
public class EsbClient extends CobradorApi2Client {

    protected final static String TRANFERENCE = "/transference.v1";

    /**
     * Pomoc inicjalizacji obiektu
     */
    public static EsbClient me() {
        // Returns a new instance on every call; the client keeps no state between calls.
        return new EsbClient();
    }

    /**
     * Rejestracja transakcji przekazu
     *
     * @param request - dane transakcji
     * @param handler - handler do obsługi odpowiedzi
     */
    public void zarejestrujPrzekaz(ZarejestrujPrzekazRequest request, ResponseHandler handler) {
        Request req = new Request();
        req.httpMethod = "POST";
        req.apiUrl = TRANFERENCE + "/przekaz";
        try {
            JSONObject postObject = new JSONObject();
            setBaseAtrib(request, postObject);

            JSONObject przekaz = new JSONObject();
            przekaz.put("idWaluta", "PLN");
            // A fresh guid is generated on every call, so re-sending the same request registers it
            // under a different guid.
            przekaz.put("guid", UUID.randomUUID().toString());
            przekaz.put("kwota", Utils.formatMoney(request.kwota));
            przekaz.put("idProdukt", request.idProdukt);
            przekaz.put("dataNadania", Utils.currentData());
            przekaz.put("tytul", request.tytul);
            przekaz.put("oplata", request.oplata);
            // All five party and branch objects must be non-null. A null one throws
            // NullPointerException, which the JSONException handler below does not catch.
            przekaz.put("zleceniodawca", request.zleceniodawca.getJSONObject());
            przekaz.put("nadawca", request.nadawca.getJSONObject());
            przekaz.put("odbiorca", request.odbiorca.getJSONObject());
            przekaz.put("oddzialNadawczy", request.oddzialNadawczy.getJSONObject());
            przekaz.put("oddzialOddawczy", request.oddzialOddawczy.getJSONObject());
            postObject.put("przekaz", przekaz);

            JSONObject meta = new JSONObject();
            meta.put("idKategoria", request.idKategoria);
            // A null idObiekt throws NullPointerException here, before anything is sent.
            meta.put("idObiekt", request.idObiekt.toString());
            meta.put("operacja","Wpłata");
            postObject.put("metaCobrador", meta);

            req.body = postObject.toString();

            send(req, handler);
        } catch (JSONException e) {
            // A JSON building failure reaches the caller as an unchecked exception, and no request
            // is sent.
            throw new RuntimeException("CB:22101 Błąd komunikacji");
        }
    }

    /**
     * Lista oddziałów do utworzenia przekazu
     *
     * @param idOddzial - id oddziału
     * @param idKlient  - id klienta
     * @param handler   - handler do obsłógi odpowiedzi
     */
    public void getListaOddzialow(String idOddzial, String idKlient, ResponseHandler handler) {
        Request req = new Request();
        req.httpMethod = "GET";
        // Ids are put into the path as they are, with no encoding. A null id becomes the text
        // "null".
        req.apiUrl = TRANFERENCE + "/oddzialListDlaTworzeniaPrzekazu/" + idOddzial + "/" + idKlient;
        send(req, handler);
    }

    /**
     * Lista dostępnych produktów dla oddziału
     *
     * @param idOddzial - id oddziału
     * @param handler   - handler do obsłógi odpowiedzi
     */
    public void getListaProduktow(String idOddzial, ResponseHandler handler) {
        Request req = new Request();
        req.httpMethod = "GET";
        req.apiUrl = TRANFERENCE + "/produktListDla/MOBILE/" + idOddzial;
        send(req, handler);
    }

    /**
     * Lista przekazów do nadania dla klienta
     *
     * @param klient  - klient
     * @param handler - handler do obsłógi odpowiedzi
     */
    public void getPrzekazyDoNadania(Klient klient, ResponseHandler handler) {
        Request req = new Request();
        req.httpMethod = "GET";
        req.apiUrl = TRANFERENCE + "/przekazList/doNadania/" + klient.kod;
        send(req, handler);
    }

    /**
     * Lista przekazów do doręczenia dla klienta
     *
     * @param klient  - klient
     * @param handler - handler do obsłógi odpowiedzi
     */
    public void getPrzekazyDoDoreczenia(Klient klient, ResponseHandler handler) {
        Request req = new Request();
        req.httpMethod = "GET";
        req.apiUrl = TRANFERENCE + "/przekazList/doDoreczenia/" + klient.kod;
        send(req, handler);
    }

    /**
     * Wysłanie zlecenia o nadanie przekazu
     *
     * @param przekaz - dane przekazu
     * @param handler - handler do obsłógi odpowiedzi
     */
    public void nadajPrzekaz(PrzekazGotowkowyType przekaz, ResponseHandler handler) {
        Request req = new Request();
        req.httpMethod = "POST";
        req.apiUrl = TRANFERENCE + "/przekaz/" + przekaz.idPrzekaz + "/nadaj";
        // With an empty body HttpAsyncClient writes nothing and sends Content-Length 0, even
        // though POST turns on output.
        req.body = "";
        send(req, handler);
    }

    /**
     * Wysłanie zlecenia do dorecznia przekazu
     *
     * @param przekaz - dane przekazu
     * @param handler - handler do obsłógi odpowiedzi
     */
    public void doreczPrzekaz(PrzekazGotowkowyType przekaz, ResponseHandler handler) {
        Request req = new Request();
        req.httpMethod = "POST";
        req.apiUrl = TRANFERENCE + "/przekaz/" + przekaz.idPrzekaz + "/dorecz";
        req.body = "";
        send(req, handler);
    }

    /**
     * Wycena przekazu
     *
     * @param idProdukt - id produktu
     * @param kwota     - kwota przedkazu
     * @param handler   - handler do obsłógi odpowiedzi
     */
    public void wycen(Integer idProdukt, Double kwota, ResponseHandler handler) {
        Request req = new Request();
        req.httpMethod = "GET";
        // The amount uses Double.toString. For example 12.5 gives "12.5" and 100 gives "100.0". A
        // null kwota throws before sending.
        req.apiUrl = TRANFERENCE + "/wycenPrzekaz/" + idProdukt + "/" + kwota.toString();
        req.body = "";
        send(req, handler);
    }


    /**
     * Wykonanie zapytania sieciowego
     *
     * @param req - obiekt z danymi zapytania
     * @param handler - handler do obsłógi odpowiedzi
     */
    @Override
    public AsyncTask<Request, Void, ResponseInfo> send(Request req, ResponseHandler handler) {
        // Each call creates a new task, because one AsyncTask instance can only execute once.
        return new EsbHttpAsyncClient(handler).execute(req);
    }
}
