/*
 * Builds JSON request bodies for backend endpoints and delivers them by one of two paths.
 * Operations that change data (renewals, cash transfers, early repayment, lease annexes, contact
 * data, the Firebase token) are not sent here. Their Request is saved through OfflineDAO as an
 * Offline record with wersja 2 and the operation's serial, and the offline queue sends it later.
 * Queries (offers, products, client, arrears, change checks, invoice numbering) go out at once
 * through send, and the reply reaches the given ResponseHandler. Every body starts from the common
 * fields added by setBaseAtrib. A JSONException while building a body is rethrown as a
 * RuntimeException carrying a CB:202xx code.
 */
package braga.cobrador.comm;

import android.os.AsyncTask;

import braga.cobrador.dao.OfflineDAO;
import braga.cobrador.model.BaseModel;
import braga.cobrador.model.CashTransferRequest;
import braga.cobrador.model.DaneTeleAdresowe;
import braga.cobrador.model.Faktura;
import braga.cobrador.model.OdnowieniePozyczkiOperation;
import braga.cobrador.model.OdnowienieWierzytelnosciOperation;
import braga.cobrador.model.OfertaDlaPozyczkiOperation;
import braga.cobrador.model.OfertaDlaWierzytelnociOperation;
import braga.cobrador.model.OfertyPozyczekOperation;
import braga.cobrador.model.Offline;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.PrzygotowanieOfertyPozyczkiOperation;
import braga.cobrador.model.Wierzytelnosc;
import braga.cobrador.model.ZarejestrujTokenFirebaseOperation;
import braga.cobrador.model.ops.AnekeUmowyLeasinguOperacja;
import braga.cobrador.model.ops.SplataWczesniejszaOperacja;
import braga.cobrador.model.ops.StartProcesuPotwierdzaniDanychTeleadresowychOperacja;
import braga.cobrador.utils.Location;
import braga.cobrador.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CobradorApi2Client {

    /**
     * A new HttpAsyncClient is created and executed on every call, so each request gets its own
     * single-use task with the handler bound to it. The started AsyncTask is returned, and
     * nadajNumerFakturze passes it on to its caller.
     */
    public AsyncTask<Request, Void, ResponseInfo> send(Request request, ResponseHandler handler) {
        HttpAsyncClient httpClient = new HttpAsyncClient(handler);
        return httpClient.execute(request);
    }

    // Stores the request in the offline queue so it is delivered later.
    private void sendGuaranteeDeliveryPost(Request request, String serial) {
        // The queued record keeps the endpoint path, the finished body and the HTTP method exactly
        // as built, so the later sender replays this request unchanged. The serial links the
        // record to the operation that produced it, and the priority is fixed at 1.
        Offline offline = new Offline();
        offline.wersja = 2;
        offline.serial = serial;
        offline.action = request.apiUrl;
        offline.params = request.body;
        offline.httpMethod = request.httpMethod;
        offline.priorytet = 1;
        OfflineDAO.save(offline);
    }

    private void sendGuaranteeDeliveryPost(Request request, String serial, Integer priorytet) {
        // Same as the two-argument version, except that the priority comes from the caller instead
        // of being 1.
        Offline offline = new Offline();
        offline.wersja = 2;
        offline.serial = serial;
        offline.action = request.apiUrl;
        offline.params = request.body;
        offline.httpMethod = request.httpMethod;
        offline.priorytet = priorytet;
        OfflineDAO.save(offline);
    }

    protected void setBaseAtrib(BaseModel request, JSONObject oJson) throws JSONException {
        // Adds four keys to the body: the app version, the current location as formatted by
        // CobradorApiClient.getGeoLocation, the model's generateTime under "getTime", and its
        // opsSerial under "serial". Any later put with one of these keys would overwrite it.
        oJson.put("appver", Utils.getVersion());
        oJson.put("geo", CobradorApiClient.getGeoLocation(Location.get()));
        oJson.put("getTime", request.generateTime);
        oJson.put("serial", request.opsSerial);
    }


    public void przygotujOdnowieniePozyczki(PrzygotowanieOfertyPozyczkiOperation operacja) {
        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/przygotujOdnowieniePozyczki";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(operacja, oJson);
            // The cast requires operacja.pozyczka to hold a Pozyczka at run time, because guid is
            // read through that type.
            oJson.put("guidPozyczka", ((Pozyczka) operacja.pozyczka).guid);
            oJson.put("kodKlienta", operacja.pozyczka.kodKlienta);
            oJson.put("idFirma", operacja.firma.idFirma);
            oJson.put("numerUmowyNowePozyczki", operacja.numerUmowyNowePozyczki);

            request.body = oJson.toString();
            sendGuaranteeDeliveryPost(request, operacja.opsSerial);

        } catch (JSONException e) {
            throw new RuntimeException("CB:20201 Błąd komunikacji");
        }
    }

    /**
     * Takes the same operation type as przygotujOdnowieniePozyczki but reads its wierzytelnosc
     * field for the guid and client code. It reports the same CB:20201 code on failure.
     */
    public void przygotujOdnowienieWierzytelnosci(PrzygotowanieOfertyPozyczkiOperation operacja) {
        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/przygotujOdnowienieWierzytelnosc";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(operacja, oJson);
            oJson.put("guidWierzytelnosc", operacja.wierzytelnosc.guid);
            oJson.put("kodKlienta", operacja.wierzytelnosc.kodKlienta);
            oJson.put("idFirma", operacja.firma.idFirma);
            oJson.put("numerUmowyNowePozyczki", operacja.numerUmowyNowePozyczki);

            request.body = oJson.toString();
            sendGuaranteeDeliveryPost(request, operacja.opsSerial);

        } catch (JSONException e) {
            throw new RuntimeException("CB:20201 Błąd komunikacji");
        }
    }

    public void odnowPozyczke(OdnowieniePozyczkiOperation operacja) {
        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/odnowPozyczke";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(operacja, oJson);
            oJson.put("guid", ((Pozyczka) operacja.pozyczka).guid);
            // The client code here comes from getKlient().kod. odnowWierzytelnosc reads
            // pozyczka.kodKlienta instead.
            oJson.put("kodKlienta", operacja.pozyczka.getKlient().kod);
            oJson.put("kwotaWplaty", operacja.kwotaWplaty);
            // Both receipts are turned into JSON values by CobradorApiClient.getParagon before
            // they are nested in the body.
            oJson.put("paragonPrzeksiegowania", CobradorApiClient.getParagon(operacja.paragonPrzeksiegowania));
            oJson.put("paragonWplaty", CobradorApiClient.getParagon(operacja.paragonWplaty));
            oJson.put("splacona", operacja.splacona);

            request.body = oJson.toString();
            sendGuaranteeDeliveryPost(request, operacja.opsSerial);

        } catch (JSONException e) {
            throw new RuntimeException("CB:20202 Błąd komunikacji");
        }
    }

    public void odnowWierzytelnosc(OdnowienieWierzytelnosciOperation operacja) {
        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/odnowWierzytelnosc";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(operacja, oJson);
            oJson.put("guid", ((Pozyczka) operacja.pozyczka).guid);
            oJson.put("kodKlienta", operacja.pozyczka.kodKlienta);
            oJson.put("kwotaWplaty", operacja.kwotaWplaty);
            oJson.put("paragonPrzeksiegowania", CobradorApiClient.getParagon(operacja.paragonPrzeksiegowania));
            oJson.put("paragonWplaty", CobradorApiClient.getParagon(operacja.paragonWplaty));
            oJson.put("splacona", operacja.splacona);

            request.body = oJson.toString();
            sendGuaranteeDeliveryPost(request, operacja.opsSerial);

        } catch (JSONException e) {
            throw new RuntimeException("CB:20203 Błąd komunikacji");
        }
    }

    public void registerFirebaseToken(ZarejestrujTokenFirebaseOperation operacja) {
        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/firebase";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(operacja, oJson);
            oJson.put("token", operacja.token);

            request.body = oJson.toString();
            sendGuaranteeDeliveryPost(request, operacja.opsSerial);

        } catch (JSONException e) {
            throw new RuntimeException("CB:20204 Błąd komunikacji");
        }
    }

    /**
     * The parameter named request is the model. httpRequest is the HTTP request built from it, and
     * the queue serial comes from the model.
     */
    public void registerCashTransfer(CashTransferRequest request) {
        Request httpRequest = new Request();
        httpRequest.httpMethod = "POST";
        httpRequest.apiUrl = "/addCashTransfer";
        try {
            JSONObject oJson = new JSONObject();
            // The base attributes come from the transfer model, so the generateTime and serial
            // sent are that transfer's own.
            setBaseAtrib(request, oJson);
            oJson.put("kodKlientaFrom", request.kodKlientaFrom);
            oJson.put("kodKlientaTo", request.kodKlientaTo);
            oJson.put("idFirmaFrom", request.idFirmaFrom);
            oJson.put("idFirmaTo", request.idFirmaTo);
            oJson.put("idFirma", request.idFirma);
            oJson.put("kwota", request.kwota);
            oJson.put("oplata", request.oplata);
            oJson.put("data", request.data);
            oJson.put("idProdukt", request.idProdukt);
            oJson.put("idWaluty", request.idWaluty);
            oJson.put("paragon", CobradorApiClient.getParagon(request.paragon));
            // The AML data goes through CobradorApiClient.getAmlInfo and is nested under "aml", as
            // in the other payment operations.
            oJson.put("aml", CobradorApiClient.getAmlInfo(request.aml));

            httpRequest.body = oJson.toString();
            sendGuaranteeDeliveryPost(httpRequest, request.opsSerial);

        } catch (JSONException e) {
            throw new RuntimeException("CB:20205 Błąd komunikacji");
        }
    }

    /**
     * Unlike the queued operations, this request is sent immediately. Its outcome is known only
     * through handler, and nothing is stored for a later retry.
     */
    public void getOfertaDlaPozyczka(OfertaDlaPozyczkiOperation operacja, ResponseHandler handler) {
        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/ofertaDlaPozyczki";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(operacja, oJson);
            oJson.put("guidPozyczka", operacja.guidPozyczka);
            oJson.put("kodKlienta", operacja.kodKlienta);

            request.body = oJson.toString();
            send(request, handler);
        } catch (JSONException e) {
            throw new RuntimeException("CB:20206 Błąd komunikacji");
        }
    }

    public void getOfertaDlaWierzytelnosci(OfertaDlaWierzytelnociOperation operacja, ResponseHandler handler) {
        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/ofertaDlaWierzytelnosci";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(operacja, oJson);
            oJson.put("guidWierzytelnosci", operacja.guidWierzytelnosci);
            oJson.put("kodKlienta", operacja.kodKlienta);

            request.body = oJson.toString();
            send(request, handler);
        } catch (JSONException e) {
            throw new RuntimeException("CB:20207 Błąd komunikacji");
        }
    }

    public void ofertyPozyczek(OfertyPozyczekOperation operacja, ResponseHandler handler) {
        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/ofertyPozyczek";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(operacja, oJson);
            oJson.put("kodKlienta", operacja.kodKlienta);

            request.body = oJson.toString();
            send(request, handler);
        } catch (JSONException e) {
            throw new RuntimeException("CB:20208 Błąd komunikacji");
        }
    }

    /**
     * The body holds only the four base attributes taken from the given model.
     */
    public void getProduktsList(BaseModel operacja, ResponseHandler handler) {
        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/getProdukts";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(operacja, oJson);
            request.body = oJson.toString();
            send(request, handler);
        } catch (JSONException e) {
            throw new RuntimeException("CB:20209 Błąd komunikacji");
        }
    }

    /**
     * The only builder that returns the AsyncTask from send, so its caller gets the running task
     * back.
     */
    public AsyncTask<Request, Void, ResponseInfo> nadajNumerFakturze(Faktura faktura, ResponseHandler handler) {
        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/nadajNumerFakturze";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(faktura, oJson);
            oJson.put("idFaktura", faktura.idFaktura);

            request.body = oJson.toString();
            return send(request, handler);
        } catch (JSONException e) {
            throw new RuntimeException("CB:20210 Błąd komunikacji");
        }
    }

    public void wczesniejszaSplata(SplataWczesniejszaOperacja operacja) {
        try {
            Request request = new Request();
            request.httpMethod = "POST";
            request.apiUrl = "/closeCashIn";

            JSONObject oJson = new JSONObject();
            // Chooses loan or debt by comparing ids with the dummy instances. If the loan id
            // differs from Pozyczka.getDummmy()'s, the loan's client code, id and amount are sent.
            // Otherwise, if the debt id differs from Wierzytelnosc.getDummmy()'s, the debt's
            // values are sent. Example: a dummy loan and a debt with id 42 give kodKlienta,
            // idWierzytelnosc 42 and kwota. If both are dummies, the body has no client, id or
            // amount.
            if(!operacja.pozyczka.idPozyczka.equals(Pozyczka.getDummmy().idPozyczka)) {
                oJson.put("kodKlienta", operacja.pozyczka.kodKlienta);
                oJson.put("idPozyczka", operacja.pozyczka.idPozyczka);
                oJson.put("kwota", operacja.kwotaWplaty);
            } else if(!operacja.wierzytelnosc.idWierzytelnosc.equals(Wierzytelnosc.getDummmy().idWierzytelnosc)) {
                oJson.put("kodKlienta", operacja.wierzytelnosc.kodKlienta);
                oJson.put("idWierzytelnosc", operacja.wierzytelnosc.idWierzytelnosc);
                oJson.put("kwota", operacja.kwotaWplaty);
            }
            // This runs after the branch; its keys do not overlap with the branch's keys, so the
            // order does not change the result.
            setBaseAtrib(operacja, oJson);
            oJson.put("paragon", CobradorApiClient.getParagon(operacja.paragon));
            oJson.put("aml", CobradorApiClient.getAmlInfo(operacja.aml));


            request.body = oJson.toString();
            sendGuaranteeDeliveryPost(request, operacja.opsSerial);
        } catch (JSONException e) {
            throw new RuntimeException("CB:20211 Błąd komunikacji");
        }
    }

    public void aneksujLeasing(AnekeUmowyLeasinguOperacja operacja) {
        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/aneksujLeasing";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(operacja, oJson);
            oJson.put("idLeasing", operacja.leasing.idLeasing);
            // The payment amount is sent under the key "kwotaWplatyKosztow", not "kwotaWplaty".
            oJson.put("kwotaWplatyKosztow", operacja.kwotaWplaty);
            oJson.put("paragonWplaty", CobradorApiClient.getParagon(operacja.paragonWplaty));
            // The annex document goes through the same getParagon conversion as a receipt.
            oJson.put("aneksDocument", CobradorApiClient.getParagon(operacja.aneksDocument));
            oJson.put("aml", CobradorApiClient.getAmlInfo(operacja.aml));

            // toString(2) pretty-prints the JSON with a two-space indent. The content is the same
            // as compact output, but the stored queue record is larger.
            request.body = oJson.toString(2);
            sendGuaranteeDeliveryPost(request, operacja.opsSerial);
        } catch (JSONException e) {
            throw new RuntimeException("CB:20212 Błąd komunikacji");
        }
    }

    public void saveDaneTeleadresowe(DaneTeleAdresowe event) {
        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/saveDaneTeleadresowe";
        try {
            JSONObject oJson = new JSONObject();

            setBaseAtrib(event, oJson);
            oJson.put("kodKlienta", event.klient.kod);
            oJson.put("email", event.klient.email);
            oJson.put("telefon", event.klient.telefon);

            // The photo is nested as its own object under "foto". zdjecieBin is put as it is held
            // in the model.
            JSONObject oJsonFoto = new JSONObject();
            oJsonFoto.put("nazwaPliku", event.foto.nazwaPliku);
            oJsonFoto.put("ustawieniaAparatu", event.foto.ustawieniaAparatu);
            oJsonFoto.put("zdjecieBin", event.foto.zdjecieBin);
            oJson.put("foto", oJsonFoto);

            request.body = oJson.toString(2);
            sendGuaranteeDeliveryPost(request, event.opsSerial);
        } catch (JSONException e) {
            throw new RuntimeException("CB:20213 Błąd komunikacji");
        }
    }

    public void getKlient(String kodKlienta, ResponseHandler handler) {
        // A fresh BaseModel supplies the base attributes, so getTime and serial are whatever a new
        // BaseModel holds, not values from the caller.
        BaseModel model = new BaseModel();

        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/getKlient";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(model, oJson);
            oJson.put("kodKlienta", kodKlienta);

            request.body = oJson.toString();
            send(request, handler);
        } catch (JSONException e) {
            throw new RuntimeException("CB:20214 Błąd komunikacji");
        }
    }

    public void startProcesPotwierdzaniaDanychTeleadresowych(StartProcesuPotwierdzaniDanychTeleadresowychOperacja operacja, ResponseHandler handler) {
        // The operation supplies only client data. The base attributes come from a new BaseModel,
        // so the operation's own serial and generateTime are not sent.
        BaseModel model = new BaseModel();
        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/startProcesConfirmTeleAddressData";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(model, oJson);
            oJson.put("kodKlienta", operacja.klient.kod);
            oJson.put("email", operacja.klient.email);
            oJson.put("telefon", operacja.klient.telefon);

            request.body = oJson.toString();
            send(request, handler);
        } catch (JSONException e) {
            throw new RuntimeException("CB:20215 Błąd komunikacji");
        }
    }

    public void getZaleglosci(String kodKlienta, ResponseHandler handler) {
        BaseModel model = new BaseModel();

        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/getZaleglosci";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(model, oJson);
            oJson.put("kodKlienta", kodKlienta);

            request.body = oJson.toString();
            send(request, handler);
        } catch (JSONException e) {
            throw new RuntimeException("CB:20216 Błąd komunikacji");
        }
    }

    /**
     * Sends the version held by the caller so the endpoint can report changes relative to it. The
     * reply goes to handler.
     */
    public void getAbonamentChanged(Long wersja, ResponseHandler handler) {
        BaseModel model = new BaseModel();

        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/abonamentChanged";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(model, oJson);
            oJson.put("wersja", wersja);

            request.body = oJson.toString();
            send(request, handler);
        } catch (JSONException e) {
            throw new RuntimeException("CB:20215 Błąd komunikacji");
        }
    }

    /**
     * Same shape as getAbonamentChanged, but aimed at the /lombardowaChanged endpoint with its own
     * error code.
     */
    public void getLombardowaChanged(Long wersja, ResponseHandler handler) {
        BaseModel model = new BaseModel();

        Request request = new Request();
        request.httpMethod = "POST";
        request.apiUrl = "/lombardowaChanged";
        try {
            JSONObject oJson = new JSONObject();
            setBaseAtrib(model, oJson);
            oJson.put("wersja", wersja);

            request.body = oJson.toString();
            send(request, handler);
        } catch (JSONException e) {
            throw new RuntimeException("CB:20217 Błąd komunikacji");
        }
    }
}
