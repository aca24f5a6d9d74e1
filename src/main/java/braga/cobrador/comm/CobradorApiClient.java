/*
 * Turns the app's model objects into JSON requests for named server actions and sends them by one
 * of two paths. Reads and account queries go through sendPost, which starts an HttpAsyncTask at
 * once and reports back only to the caller's HttpResponseHandler. Money, document and event
 * operations go through sendGuarantedDeliveryPost, which sends nothing itself and only saves an
 * Offline record keyed by the operation's serial through OfflineDAO. Nearly every request carries
 * the app version and a geo object from getGeoLocation, so the settings store and the current
 * location are read on each call. Each JSONException is rethrown as a RuntimeException carrying a
 * CB: code.
 */
package braga.cobrador.comm;

import braga.cobrador.dao.OfflineDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.AmlInfoType;
import braga.cobrador.model.GeoLocation;
import braga.cobrador.model.Leasing;
import braga.cobrador.model.Lombardowa;
import braga.cobrador.model.MotoZdarzenie;
import braga.cobrador.model.Odnowienie;
import braga.cobrador.model.Offline;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.PozyczkaFirmowa;
import braga.cobrador.model.Prewentka;
import braga.cobrador.model.Produkt;
import braga.cobrador.model.PrzedmiotLeasingu;
import braga.cobrador.model.Telemetria;
import braga.cobrador.model.UpdateClientsContactsRequest;
import braga.cobrador.model.WierzytelnoscToPozyczka;
import braga.cobrador.model.Wplata;
import braga.cobrador.model.WplataNaFakture;
import braga.cobrador.model.WplataNaUsluge;
import braga.cobrador.model.WplataOgolnaNaUslugi;
import braga.cobrador.model.Wyplata;
import braga.cobrador.model.Zaliczka;
import braga.cobrador.model.ZmianaHarmonogramuLeasingu;
import braga.cobrador.model.ops.CloseLeasingOperacja;
import braga.cobrador.model.ops.ClosePozyczkaFirmowaOperacja;
import braga.cobrador.utils.Location;
import braga.cobrador.utils.Utils;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so one instance can be shared: each call builds fresh JSONObjects, and the only
 * lasting effect of the guaranteed-delivery methods is the Offline row they save.
 */
public class CobradorApiClient {

	/**
	 * Receipt serializer shared by every operation that carries a printed document (paragon,
	 * aneks, faktura). It dereferences p at once, so callers must pass a non-null receipt, and
	 * several of them check for null first.
	 */
	public static JSONObject getParagon(Paragon p) throws JSONException {
		JSONObject paragon = new JSONObject();
		// A receipt without a number gets neither number nor sequenceNumber. For example, numer
		// null and numerKolejny 7 gives an object with no sequenceNumber key at all, so the
		// sequence number is sent only together with its number.
		if (p.numer != null) {
			paragon.put("number", p.numer);
			paragon.put("sequenceNumber", p.numerKolejny);
		}

		// org.json drops a key whose value is null, so any of these fields that is null is missing
		// from the request rather than sent as null.
		paragon.put("kodKlienta", p.kodKlienta);
		paragon.put("numerUmowy", p.numerUmowy);
		paragon.put("printContent", p.printContent);
		paragon.put("hash", p.hash);
		paragon.put("dataWystawienia", p.dataWystawienia);
		paragon.put("szablonTag", p.tag);

		paragon.put("kwota", p.kwota);
		return paragon;
	}

	/**
	 * Builds the geo object attached to almost every request, using the GeoLocation fields as they
	 * stand (longitude comes from the longtitude field). l must be non-null because its fields are
	 * read directly.
	 */
	public static JSONObject getGeoLocation(GeoLocation l) throws JSONException {
		JSONObject geo = new JSONObject();
		geo.put("longitude", l.longtitude);
		geo.put("latitude", l.latitude);
		geo.put("speed", l.speed);
		geo.put("time", l.time);
		geo.put("network", l.network);
		
		// The mode comes from the TRYB_UZYCIA_SAMOCHODU setting on each call. When UstawienieDAO
		// reports the setting as absent with BrakDanychException, the fixed value "Służbowy" is
		// sent instead, so a device with no such setting still produces a complete geo object.
		try {
			geo.put("mode", UstawienieDAO.get("TRYB_UZYCIA_SAMOCHODU").wartosc);
		}catch(BrakDanychException e){
			geo.put("mode", "Służbowy");
		}

		return geo;
	}
	
	/**
	 * AML block sent with cash operations. aml must be non-null, and every caller passes the
	 * operation's aml field without a check.
	 */
	public static JSONObject getAmlInfo(AmlInfoType aml) throws JSONException {
		JSONObject amlinfo = new JSONObject();
		amlinfo.put("dataOperacji", aml.dataOperacji);
		amlinfo.put("rodzaj", aml.rodzaj);
		amlinfo.put("tresc", aml.tresc);

		return amlinfo;
	}

	/**
	 * Login request. It uses sendPost, so nothing is stored offline: if the request fails, only
	 * httpResponseHandler learns of it.
	 */
	public void auth(String login, String password,
			HttpResponseHandler httpResponseHandler) {
		try {
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("username", login);
			zapytanie.put("password", password);
			// Adding appver and geo is repeated in nearly every request below.
			// getGeoLocation(Location.get()) reads the location at the moment the request is
			// built, not when the operation took place.
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("geo", getGeoLocation(Location.get()));
			sendPost("Auth", zapytanie.toString(), httpResponseHandler);
		} catch (JSONException e) {
			// A JSON error here can only come from building the request, since the send is
			// asynchronous. The numeric code tells which method failed.
			throw new RuntimeException("CB:20100 Błąd komunikacji");
		}
	}

	public void hello(String tekst,
			HttpResponseHandler httpResponseHandler) {
		try {
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("in", tekst);
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("geo", getGeoLocation(Location.get()));
			sendPost("Hello", zapytanie.toString(), httpResponseHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20101 Błąd komunikacji");
		}
	}

	/**
	 * Sync query: sends the caller's local version number as wersja. The handler receives the
	 * server's answer, and nothing here updates a stored version. The other get...Changed methods
	 * follow the same pattern with a different action name.
	 */
	public void getDeletedObject(Long wersjaLokalna,
			HttpResponseHandler httpResponseHandler) {
		try {
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("wersja", wersjaLokalna);
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("geo", getGeoLocation(Location.get()));
			sendPost("GetDeleted", zapytanie.toString(), httpResponseHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20102 Błąd komunikacji");
		}
	}

	public void getClientsChanged(Long wersjaLokalna,
			HttpResponseHandler httpResponseHandler) {
		try {
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("wersja", wersjaLokalna);
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("geo", getGeoLocation(Location.get()));
			sendPost("GetClientsChanged", zapytanie.toString(),
					httpResponseHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20103 Błąd komunikacji");
		}
	}

	public void getLoansChanged(Long wersjaLokalna,
			HttpResponseHandler httpResponseHandler) {
		try {
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("wersja", wersjaLokalna);
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("geo", getGeoLocation(Location.get()));
			sendPost("GetLoansChanged", zapytanie.toString(),
					httpResponseHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20104 Błąd komunikacji");
		}
	}

	public void getDeptsChanged(Long wersjaLokalna,
			HttpResponseHandler httpResponseHandler) {
		try {
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("wersja", wersjaLokalna);
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("geo", getGeoLocation(Location.get()));
			sendPost("GetDeptsChanged", zapytanie.toString(),
					httpResponseHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20105 Błąd komunikacji");
		}
	}

	public void getCompany(Long wersjaLokalna,
			HttpResponseHandler httpResponseHandler) {
		try {
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("wersja", wersjaLokalna);
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("geo", getGeoLocation(Location.get()));
			sendPost("GetCompany", zapytanie.toString(), httpResponseHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20106 Błąd komunikacji");
		}
	}

	/**
	 * Cash-in on a contract, queued for guaranteed delivery under AddCashIn. Every linked object
	 * (klient, pozyczka, wierzytelnosc, leasing, usluga, pozyczkaFirmowa, abonament, lombardowa)
	 * is dereferenced without a check, so all of them must be non-null even when the payment
	 * concerns only one contract type.
	 */
	public void wplata(Wplata wplata) {
		try {
			JSONObject w = new JSONObject();
			w.put("kodKlienta", wplata.klient.kod);
			w.put("idFirma", wplata.pozyczka.idFirma);
			w.put("idPozyczka", wplata.pozyczka.idPozyczka);
			w.put("idWierzytelnosc", wplata.wierzytelnosc.idWierzytelnosc);
			w.put("idLeasing", wplata.leasing.idLeasing);
			w.put("idUsluga", wplata.usluga.idUsluga);
			w.put("idPozyczkaFirmowa", wplata.pozyczkaFirmowa.idPozyczkaFirmowa);
			w.put("idAbonament", wplata.abonament.idAbonament);
			w.put("idLombardowa", wplata.lombardowa.idLombardowa);
			// The contract number always comes from the loan object, even when the payment is for
			// one of the other contract types.
			w.put("numerUmowy", wplata.pozyczka.numerUmowy);
			w.put("kwota", wplata.kwotaWplaty);
			w.put("splacona", wplata.splacona);
			w.put("guid", wplata.guid);
			w.put("serial", wplata.opsSerial);
			w.put("appver", Utils.getVersion());
			w.put("getTime", wplata.generateTime);
			w.put("zmienHarmonogram", wplata.zmienHarmonogram);
			w.put("odroczenie", wplata.odroczenie);
			w.put("idRataLeasingu", wplata.idRataLeasingu);
			w.put("idRataPozyczkiFirmowej", wplata.idRataPozyczkiFirmowej);

			// The receipt, annex and invoice are each optional. A null one is left out of the
			// request entirely instead of being passed to getParagon, which would fail on null.
			if (wplata.paragon != null)
				w.put("paragon", getParagon(wplata.paragon));

			if (wplata.aneks != null)
				w.put("aneks", getParagon(wplata.aneks));
			
			if (wplata.faktura != null)
				w.put("faktura", getParagon(wplata.faktura));

			// geo is taken when the request is built, while getTime carries the operation's own
			// generateTime, so the two can differ when the operation is queued later.
			w.put("geo", getGeoLocation(Location.get()));
			w.put("aml", getAmlInfo(wplata.aml));

			// The payment's opsSerial becomes the Offline record's serial and is also sent in the
			// body as serial, which ties the stored row to the request it carries.
			sendGuarantedDeliveryPost("AddCashIn", w.toString(), wplata.opsSerial);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20107 Błąd komunikacji");
		}
	}
	
	
	/**
	 * Cash-in spread over a client's services for one company, queued under AddCashInForPayment.
	 * Each schedule change travels with it in a single request.
	 */
	public void wplataUslugi(WplataOgolnaNaUslugi wplata) {
		try {
			JSONObject w = new JSONObject();
			w.put("kodKlienta", wplata.klient.kod);
			w.put("idFirma", wplata.firma.idFirma);
			w.put("kwota", wplata.kwota);
			w.put("serial", wplata.opsSerial);
			w.put("appver", Utils.getVersion());
			w.put("getTime", wplata.generateTime);

			if (wplata.paragon != null)
				w.put("paragon", getParagon(wplata.paragon));

			w.put("geo", getGeoLocation(Location.get()));
			w.put("aml", getAmlInfo(wplata.aml));
			
			// An empty zmienHarmonogram list still sends an empty array. A null list would fail in
			// the for loop.
			JSONArray harmonogramy = new JSONArray();
			for(ZmianaHarmonogramuLeasingu z : wplata.zmienHarmonogram){
				JSONObject zmiana = new JSONObject();
				
				zmiana.put("idLeasing", z.leasing.idLeasing);
				zmiana.put("zmienHarmonogram", z.zmienHarmonogram);
				// Unlike the optional documents in wplata, each change's aneks is serialized
				// without a null check, so every schedule change must carry an annex.
				zmiana.put("aneks", getParagon(z.aneks));
				harmonogramy.put(zmiana);
			}
			w.put("zmienHarmonogram", harmonogramy);

			sendGuarantedDeliveryPost("AddCashInForPayment", w.toString(), wplata.opsSerial);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20107 Błąd komunikacji");
		}
	}

	/**
	 * Cash-in for a product or service, queued under AddCashInForService.
	 */
	public void wplataNaUsluge(WplataNaUsluge wplata) {
		try {
			JSONObject w = new JSONObject();
			w.put("kodKlienta", wplata.kodKlienta);
			w.put("kwota", wplata.kwotaWplaty);
			w.put("idProdukt", wplata.idProdukt);

			JSONObject dane = new JSONObject();
			// idProdukt must be non-null because equals is called on it. Only the express-transfer
			// product fills dane: with that product and kwotaPrzekazu 150 the request gets
			// "dane":{"kwotaPrzekazu":150}, and any other product gets "dane":{}.
			if (wplata.idProdukt.equals(Produkt.PRZEKAZ_EKSPRES.toString())) {
				dane.put("kwotaPrzekazu", wplata.kwotaPrzekazu);
			}
			w.put("dane", dane);

			w.put("guid", wplata.guid);
			w.put("serial", wplata.opsSerial);
			w.put("appver", Utils.getVersion());
			w.put("getTime", wplata.generateTime);
			// This operation always has a receipt: getParagon is called without a null check.
			w.put("paragon", getParagon(wplata.paragon));
			w.put("geo", getGeoLocation(Location.get()));
			w.put("aml", getAmlInfo(wplata.aml));

			sendGuarantedDeliveryPost("AddCashInForService", w.toString(), wplata.opsSerial);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20108 Błąd komunikacji");
		}
	}

	/**
	 * Telemetry record, queued with priority 10 instead of the default 1 used by most other
	 * guaranteed-delivery calls.
	 */
	public void telemetry(Telemetria telemetria) {
		try {
			JSONObject json = new JSONObject();
			json.put("idMobiDevice", telemetria.idMobiDevice);
			json.put("dataDodania", telemetria.dataDodania);
			json.put("zawartosc", telemetria.zawartosc);
			json.put("appver", Utils.getVersion());
			json.put("serial", telemetria.opsSerial);
			json.put("geo", getGeoLocation(Location.get()));
			sendGuarantedDeliveryPost("Telemetry", json.toString(), telemetria.opsSerial, 10);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20109 Błąd komunikacji");
		}
	}

	public void getUserInfo(HttpResponseHandler httpHandler){
		try {
			JSONObject json = new JSONObject();
			json.put("appver", Utils.getVersion());
			json.put("geo", getGeoLocation(Location.get()));
			sendPost("GetUserInfo", json.toString(), httpHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20110 Błąd komunikacji");
		}
	}

	public void getAccountInfo(HttpResponseHandler httpHandler){
		try {
			JSONObject json = new JSONObject();
			json.put("appver", Utils.getVersion());
			json.put("geo", getGeoLocation(Location.get()));
			sendPost("GetAccountInfo", json.toString(), httpHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20111 Błąd komunikacji");
		}
	}

	public void getAdvancePayment(HttpResponseHandler httpHandler){
		try {
			JSONObject json = new JSONObject();
			json.put("appver", Utils.getVersion());
			json.put("geo", getGeoLocation(Location.get()));
			sendPost("GetAdvancePayment", json.toString(), httpHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20112 Błąd komunikacji");
		}
	}

	/**
	 * The amount is sent exactly as the caller's String. It is not parsed or checked here.
	 */
	public void acceptAdvancePayment(String amount,HttpResponseHandler httpHandler){
		try {
			JSONObject json = new JSONObject();
			json.put("amount", amount);
			json.put("appver", Utils.getVersion());
			json.put("geo", getGeoLocation(Location.get()));
			sendPost("AcceptAdvancePayment", json.toString(), httpHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20113 Błąd komunikacji");
		}
	}

	public void getSettlementOperation(HttpResponseHandler httpHandler){
		try {
			JSONObject json = new JSONObject();
			json.put("appver", Utils.getVersion());
			json.put("geo", getGeoLocation(Location.get()));
			sendPost("GetSettlementOperation", json.toString(), httpHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20114 Błąd komunikacji");
		}
	}

	/**
	 * Both totals are passed through as Strings and sent right away. No offline copy is kept if
	 * the request fails.
	 */
	public void sendSettlementOperation(String cashInTotal, String cashOutTotal,HttpResponseHandler httpHandler){
		try {
			JSONObject json = new JSONObject();
			json.put("cashInTotal", cashInTotal);
			json.put("cashOutTotal", cashOutTotal);
			json.put("appver", Utils.getVersion());
			json.put("geo", getGeoLocation(Location.get()));
			sendPost("SendSettlementOperation", json.toString(), httpHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20115 Błąd komunikacji");
		}
	}

	public void getAdvanceReturn(HttpResponseHandler httpHandler){
		try {
			JSONObject json = new JSONObject();
			json.put("appver", Utils.getVersion());
			json.put("geo", getGeoLocation(Location.get()));
			sendPost("GetAdvanceReturn", json.toString(), httpHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20116 Błąd komunikacji");
		}
	}

	public void getAdvanceReturnDetails(HttpResponseHandler httpHandler){
		try {
			JSONObject json = new JSONObject();
			json.put("appver", Utils.getVersion());
			json.put("geo", getGeoLocation(Location.get()));
			sendPost("GetAdvanceReturnDetails", json.toString(), httpHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20117 Błąd komunikacji");
		}
	}

	/**
	 * The total is a boxed Double. org.json would fail on NaN or infinity, and that failure
	 * surfaces as CB:20118.
	 */
	public void returnAdvance(Double amountTotal,HttpResponseHandler httpHandler){
		try {
			JSONObject json = new JSONObject();
			json.put("amountTotal", amountTotal);
			json.put("appver", Utils.getVersion());
			json.put("geo", getGeoLocation(Location.get()));
			sendPost("ReturnAdvance", json.toString(), httpHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20118 Błąd komunikacji");
		}
	}

	/**
	 * The amount and company go inside a nested advance object. Only getTime, appver and geo sit
	 * at the top level.
	 */
	public void returnPartAdvance(Zaliczka z,HttpResponseHandler httpHandler){
		try {
			JSONObject advance = new JSONObject();
			advance.put("amount", z.amount);
			advance.put("idCompany", z.idCompany);
			
			JSONObject json = new JSONObject();
			json.put("advance", advance);
			json.put("appver", Utils.getVersion());
			json.put("getTime", z.generateTime);
			json.put("geo", getGeoLocation(Location.get()));
			// Although the Zaliczka carries a generateTime, this return goes through sendPost, not
			// the offline queue, so its outcome is known only to httpHandler.
			sendPost("ReturnPartAdvance", json.toString(), httpHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20119 Błąd komunikacji");
		}
	}

	public void getSettings(HttpResponseHandler httpHandler){
		try {
			JSONObject json = new JSONObject();
			json.put("appver", Utils.getVersion());
			json.put("geo", getGeoLocation(Location.get()));
			sendPost("GetSettings", json.toString(), httpHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20120 Błąd komunikacji");
		}
	}

	/**
	 * Loan renewal, queued under RenewLoan: the old loan is identified by idPozyczka, and the new
	 * one is described only by its contract number and company inside newLoan.
	 */
	public void odnowieniePozyczki(Odnowienie odnowienie){
		try {
			JSONObject json = new JSONObject();
			json.put("guid", odnowienie.guid);
			json.put("idPozyczka", odnowienie.staraPozyczka.idPozyczka);
			json.put("kwotaWplatyKosztow", odnowienie.kwotaWplatyKosztow);
			
			JSONObject newLoan = new JSONObject();
			newLoan.put("numerUmowy", odnowienie.nowaPozyczka.numerUmowy);
			newLoan.put("idFirma", odnowienie.nowaPozyczka.idFirma);
			
			json.put("newLoan", newLoan);
			json.put("serial", odnowienie.opsSerial);
			json.put("splacona", odnowienie.splacona);
			json.put("appver", Utils.getVersion());
			json.put("getTime", odnowienie.generateTime); 
			// Both receipts, the payment and the re-posting, must be non-null, because getParagon
			// is called on each without a check.
			json.put("paragonWplaty", getParagon(odnowienie.paragonWplaty));
			json.put("paragonPrzeksiegowania", getParagon(odnowienie.paragonPrzeksiegowania));
			json.put("geo", getGeoLocation(Location.get()));
			sendGuarantedDeliveryPost("RenewLoan", json.toString(), odnowienie.opsSerial);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20121 Błąd komunikacji");
		}
	}

	/**
	 * Turns a debt into a loan, queued under DeptToLoan. It has the same shape as the renewal,
	 * with the debt id and a flag for closing it in place of the old loan.
	 */
	public void splataWierzytelnosci(WierzytelnoscToPozyczka pozyczka){
		try {
			JSONObject json = new JSONObject();
			json.put("guid", pozyczka.guid);
			json.put("idWierzytelnosc", pozyczka.idWierzytelnosc);
			json.put("wplata", pozyczka.wplata);
			json.put("numerUmowy", pozyczka.numerUmowy);
			json.put("idFirma", pozyczka.idFirma);
			json.put("zamknacWierzytelnosc", pozyczka.zamknacWierzytelnosc);
			
			json.put("serial", pozyczka.opsSerial);
			json.put("appver", Utils.getVersion());
			json.put("getTime", pozyczka.generateTime); 
			json.put("paragonWplaty", getParagon(pozyczka.paragonWplaty));
			json.put("paragonPrzeksiegowania", getParagon(pozyczka.paragonPrzeksiegowania));
			json.put("geo", getGeoLocation(Location.get()));
			sendGuarantedDeliveryPost("DeptToLoan", json.toString(), pozyczka.opsSerial);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20122 Błąd komunikacji");
		}
	}

	/**
	 * Sends immediately. A new HttpAsyncTask is created for each request and gets the action name
	 * and the JSON body as its two arguments, and the response reaches the caller only through
	 * handler. Public, so other code can send custom actions.
	 */
	public void sendPost(String action, String json, HttpResponseHandler handler) {
		HttpAsyncTask mTask = new HttpAsyncTask(handler);
		mTask.execute(action, json);
	}
	
	/**
	 * Sends nothing itself: the action name and the finished JSON body are saved as an Offline row
	 * with wersja 1 and priority 1. uniqueID is the operation's serial, so two operations should
	 * not share one.
	 */
	private void sendGuarantedDeliveryPost(String action, String json, String uniqueID){
		Offline off = new Offline();
		off.serial = uniqueID;
		off.action = action;
		off.params = json;
		off.wersja = 1;
		off.priorytet = 1;
		// The body is stored already serialized, so anything read here, such as geo and appver,
		// keeps its value from the moment of the call rather than the moment of delivery.
		OfflineDAO.save(off);
	}
	
	/**
	 * Same as the overload above, but with a caller-chosen priority. Telemetry passes 10 and ping
	 * passes 5.
	 */
	private void sendGuarantedDeliveryPost(String action, String json, String uniqueID, Integer priority){
		Offline off = new Offline();
		off.serial = uniqueID;
		off.action = action;
		off.params = json;
		off.priorytet = priority;
		off.wersja = 1;
		OfflineDAO.save(off);
	}

	/**
	 * pobiera zmiany w leasingu
	 * @param wersjaLokalna
	 * @param httpResponseHandler
	 */
	public void getLeasingChanged(Long wersjaLokalna,
			HttpResponseHandler httpResponseHandler) {
		try {
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("wersja", wersjaLokalna);
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("geo", getGeoLocation(Location.get()));
			sendPost("GetLeasingChanged", zapytanie.toString(), httpResponseHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20123 Błąd komunikacji");
		}
		
	}

	/**
	 * Queued under AddCashOutOnline. The body is identical to wyplata; only the action name stored
	 * with it differs.
	 */
	public void wyplataOnline(Wyplata wyplata) {
		wyplataReal(wyplata, "AddCashOutOnline");
	}

	/**
	 * The same cash-out body as wyplataOnline, queued under AddCashOut.
	 */
	public void wyplata(Wyplata wyplata) {
		wyplataReal(wyplata, "AddCashOut");
	}

	/**
	 * Sends only one contract. The branches test the loan, the leasing, the company loan and the
	 * pawn loan in that order, and the first whose id differs from its getDummmy() id wins. A loan
	 * with the dummy's empty id but a contract number from the form is a new loan, and it is sent
	 * as a loan too. Each id tested on the way there must be non-null, because equals is called on
	 * it.
	 */
	protected void wyplataReal(Wyplata wyplata, String method) {
		try {
			JSONObject w = new JSONObject();
			// For example, a cash-out whose loan still has the dummy's id and contract number, but
			// whose leasing id differs from the dummy's, falls through to the leasing branch. None
			// of the branches tested before the chosen one may have a null id.
			if(!wyplata.pozyczka.idPozyczka.equals(Pozyczka.getDummmy().idPozyczka)
					|| !wyplata.pozyczka.numerUmowy.equals(Pozyczka.getDummmy().numerUmowy)){
				w.put("kodKlienta", wyplata.pozyczka.kodKlienta);
				w.put("idFirma", wyplata.pozyczka.idFirma);
				w.put("idPozyczka", wyplata.pozyczka.idPozyczka);
				w.put("numerUmowy", wyplata.pozyczka.numerUmowy);
				w.put("kwota", wyplata.kwotaWyplaty);
			}else if(!wyplata.leasing.idLeasing.equals(Leasing.getDummmy().idLeasing)){
				w.put("kodKlienta", wyplata.leasing.kodKlienta);
				w.put("idLeasing", wyplata.leasing.idLeasing);
				w.put("kwota", wyplata.kwotaWyplaty);
				
				JSONArray przedmioty = new JSONArray();
				// Only items that already have an id are sent, each with its remarks. Items
				// without an id are skipped, so the array can be empty while the leasing itself is
				// still sent.
				for(PrzedmiotLeasingu p : wyplata.leasing.getPrzedmiotyLeasingu()){
					JSONObject przedmiot = new JSONObject();
					if(p.idPrzedmiotLeasingu!=null){
						przedmiot.put("idPrzedmiotLeasingu", p.idPrzedmiotLeasingu);
						przedmiot.put("uwagi", p.uwagi);
						przedmioty.put(przedmiot);
					}
				}
				
				w.put("przedmiot", przedmioty);
			}else if(!wyplata.pozyczkaFirmowa.idPozyczkaFirmowa.equals(PozyczkaFirmowa.getDummmy().idPozyczkaFirmowa)){
				w.put("kodKlienta", wyplata.pozyczkaFirmowa.kodKlienta);
				w.put("idFirma", wyplata.pozyczkaFirmowa.idFirma);
				w.put("idPozyczkaFirmowa", wyplata.pozyczkaFirmowa.idPozyczkaFirmowa);
				w.put("numerUmowy", wyplata.pozyczkaFirmowa.numerUmowy);
				w.put("kwota", wyplata.kwotaWyplaty);
			}else if(!wyplata.lombardowa.idLombardowa.equals(Lombardowa.getDummmy().idLombardowa)){
				w.put("kodKlienta", wyplata.lombardowa.kodKlienta);
				w.put("idFirma", wyplata.lombardowa.idFirma);
				w.put("idLombardowa", wyplata.lombardowa.idLombardowa);
				w.put("numerUmowy", wyplata.lombardowa.numerUmowy);
				w.put("kwota", wyplata.kwotaWyplaty);
			}else{
				// none of the supported contract types is set
				throw new RuntimeException("CB:20124 Błąd komunikacji");
			}
			// These fields are common to every branch. The receipt and the AML info are required
			// here, because both are serialized without a null check.
			w.put("guid", wyplata.guid);
			w.put("serial", wyplata.opsSerial);
			w.put("appver", Utils.getVersion());
			w.put("getTime", wyplata.generateTime);
			w.put("paragon", getParagon(wyplata.paragon));
			w.put("geo", getGeoLocation(Location.get()));
			w.put("aml", getAmlInfo(wyplata.aml));

			sendGuarantedDeliveryPost(method, w.toString(), wyplata.opsSerial);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20125 Błąd komunikacji");
		}
	}

	/**
	 * Heartbeat with a caller-supplied location instead of Location.get(), queued with priority 5.
	 */
	public void ping(GeoLocation geo){
		try {
			JSONObject json = new JSONObject();
			json.put("appver", Utils.getVersion());
			json.put("geo", getGeoLocation(geo));
			// Ping has no model object with an opsSerial, so a random UUID serves as the serial,
			// both in the body and as the Offline record key, which gives each ping its own
			// record.
			String serial = UUID.randomUUID().toString();
			json.put("serial", serial);
			sendGuarantedDeliveryPost("Ping", json.toString(), serial, 5);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20126 Błąd komunikacji");
		}
	}

	public void getInvoceChanged(Long wersjaLokalna,
			HttpResponseHandler httpResponseHandler) {
		try {
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("wersja", wersjaLokalna);
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("geo", getGeoLocation(Location.get()));
			sendPost("GetInvoiceChanged", zapytanie.toString(), httpResponseHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20127 Błąd komunikacji");
		}
		
	}

	/**
	 * Invoice payment, queued under AddCashInForInvoice. faktura must be non-null, and the receipt
	 * is optional and left out when null.
	 */
	public void wplataNaFakture(WplataNaFakture wplata) {
		try {
			JSONObject w = new JSONObject();
			w.put("idFaktura", wplata.faktura.idFaktura);
			w.put("kwota", wplata.kwotaWplaty);
			if(wplata.paragon!=null)
				w.put("paragon", getParagon(wplata.paragon));

			w.put("serial", wplata.opsSerial);
			w.put("appver", Utils.getVersion());
			w.put("getTime", wplata.generateTime); 
			w.put("geo", getGeoLocation(Location.get()));
			w.put("aml", getAmlInfo(wplata.aml));

			sendGuarantedDeliveryPost("AddCashInForInvoice", w.toString(), wplata.opsSerial);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20128 Błąd komunikacji");
		}
	}

	/**
	 * Vehicle event (type, date and odometer reading), queued under AddMotoEvent with the default
	 * priority.
	 */
	public void sendMotoEvent(MotoZdarzenie zdarzenie) {
		try {
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("rodzajZdarzenia", zdarzenie.rodzajZdarzenia);
			zapytanie.put("dataZdarzenia", zdarzenie.dataZdarzenia);
			zapytanie.put("stanLicznika", zdarzenie.stanLicznika);
			zapytanie.put("serial", zdarzenie.opsSerial);
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("getTime", zdarzenie.generateTime); 
			zapytanie.put("geo", getGeoLocation(Location.get()));
			sendGuarantedDeliveryPost("AddMotoEvent", zapytanie.toString(), zdarzenie.opsSerial);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20129 Błąd komunikacji");
		}
		
	}

	/**
	 * Client contact update, queued under UpdateClientsContacts. The refusal flags and the three
	 * status flags are sent as they are, and any that is null is left out by org.json.
	 */
	public void updateClientsContacts(UpdateClientsContactsRequest request) {
		try {
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("kodKlienta", request.kodKlienta);
			zapytanie.put("email", request.email);
			zapytanie.put("mobile", request.mobile);
			zapytanie.put("odmowaAktualizacjiEmail", request.odmowaAktualizacjiEmail);
			zapytanie.put("odmowaAktualizacjiMobile", request.odmowaAktualizacjiMobile);
			zapytanie.put("polityk", request.polityk);
			zapytanie.put("wspolpracownik", request.wspolpracownik);
			zapytanie.put("czlonekRodziny", request.czlonekRodziny);
			zapytanie.put("serial", request.opsSerial);
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("getTime", request.generateTime); 
			zapytanie.put("geo", getGeoLocation(Location.get()));
			sendGuarantedDeliveryPost("UpdateClientsContacts", zapytanie.toString(), request.opsSerial);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20130 Błąd komunikacji");
		}
		
	}

	/**
	 * The prevention document is built as its own object, including the photo, and must have
	 * non-null pozyczka, wierzytelnosc and foto, because each is dereferenced.
	 */
	public void savePreventka(Prewentka prewentka) {
		try {
			JSONObject json = new JSONObject();
			json.put("idPozyczka", prewentka.pozyczka.idPozyczka);
			json.put("idWierzytelnosc", prewentka.wierzytelnosc.idWierzytelnosc);
			json.put("number", prewentka.number);
			json.put("sequenceNumber", prewentka.sequenceNumber);
			json.put("dataWystawienia", prewentka.dataWystawienia);
			json.put("kodKlienta", prewentka.kodKlienta);
			json.put("printContent", prewentka.printContent);
			json.put("hash", prewentka.hash);
			
			JSONObject foto = new JSONObject();
			foto.put("nazwaPliku", prewentka.foto.nazwaPliku);
			foto.put("ustawieniaAparatu", prewentka.foto.ustawieniaAparatu);
			// The image content goes into the JSON as the field's value. Large photos therefore
			// make the whole stored Offline body large.
			foto.put("zdjecieBin", prewentka.foto.zdjecieBin);
			json.put("foto", foto);
			
			// The document sits under prewentka, while serial, getTime, appver and geo go at the
			// top level like in the other queued requests.
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("prewentka", json);
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("getTime", prewentka.generateTime); 
			zapytanie.put("geo", getGeoLocation(Location.get()));
			zapytanie.put("serial", prewentka.opsSerial);
			
			sendGuarantedDeliveryPost("SavePrewentka", zapytanie.toString(), prewentka.opsSerial);
		}catch(JSONException e){
			throw new RuntimeException("CB:20131 Błąd komunikacji");
		}
	}
	
	/**
	 * Immediate product lookup by name under the GetCeneo action. The result comes back only
	 * through httpHandler.
	 */
	public void searchCeneoProduct(String productName, HttpResponseHandler httpHandler){
		try {
			JSONObject json = new JSONObject();
			json.put("appver", Utils.getVersion());
			json.put("geo", getGeoLocation(Location.get()));
			json.put("productName", productName);
			sendPost("GetCeneo", json.toString(), httpHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20132 Błąd komunikacji");
		}
	}
	
	/**
	 * Immediate save of a product name against a client code under SaveCeneo. Nothing is queued if
	 * it fails.
	 */
	public void saveCeneoProduct(String productName, String clientCode, HttpResponseHandler httpHandler){
		try {
			JSONObject json = new JSONObject();
			json.put("appver", Utils.getVersion());
			json.put("geo", getGeoLocation(Location.get()));
			json.put("productName", productName);
			json.put("clientCode", clientCode);
			sendPost("SaveCeneo", json.toString(), httpHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20133 Błąd komunikacji");
		}
	}

	public void getTaskChanged(Long wersjaLokalna,
			HttpResponseHandler httpResponseHandler) {
		try {
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("wersja", wersjaLokalna);
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("geo", getGeoLocation(Location.get()));
			sendPost("GetTaskChanged", zapytanie.toString(), httpResponseHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20104 Błąd komunikacji");
		}
	}

	public void getServicesChanged(Long wersjaLokalna,
			HttpResponseHandler httpResponseHandler) {
		try {
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("wersja", wersjaLokalna);
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("geo", getGeoLocation(Location.get()));
			sendPost("GetServicesChanged", zapytanie.toString(), httpResponseHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20134 Błąd komunikacji");
		}
	}

	/**
	 * Leasing closure, queued under CloseLeasing. The leasing and the receipt must both be
	 * non-null.
	 */
	public void closeLeasing(CloseLeasingOperacja operacja) {
		try {
			JSONObject json = new JSONObject();
			json.put("appver", Utils.getVersion());
			json.put("serial", operacja.opsSerial);
			json.put("geo", getGeoLocation(Location.get()));
			json.put("dataOperacji", operacja.dataOperacji);
			json.put("idLeasing", operacja.leasing.idLeasing);
			json.put("kodKlienta", operacja.leasing.kodKlienta);
			json.put("kwota", operacja.kwota);
			json.put("paragon", getParagon(operacja.paragon));
			
			sendGuarantedDeliveryPost("CloseLeasing", json.toString(), operacja.opsSerial);
			
		}catch(JSONException e){
			throw new RuntimeException("CB:20135 Błąd komunikacji");
		}
		
	}

	/**
	 * Company-loan closure, with the same shape as closeLeasing but keyed by idPozyczkaFirmowa and
	 * queued under ClosePozyczkaFirmowa.
	 */
	public void closePozyczkaFirmowa(ClosePozyczkaFirmowaOperacja operacja) {
		try {
			JSONObject json = new JSONObject();
			json.put("appver", Utils.getVersion());
			json.put("serial", operacja.opsSerial);
			json.put("geo", getGeoLocation(Location.get()));
			json.put("dataOperacji", operacja.dataOperacji);
			json.put("idPozyczkaFirmowa", operacja.pozyczkaFirmowa.idPozyczkaFirmowa);
			json.put("kodKlienta", operacja.pozyczkaFirmowa.kodKlienta);
			json.put("kwota", operacja.kwota);
			json.put("paragon", getParagon(operacja.paragon));
			
			sendGuarantedDeliveryPost("ClosePozyczkaFirmowa", json.toString(), operacja.opsSerial);
			
		}catch(JSONException e){
			throw new RuntimeException("CB:20136 Błąd komunikacji");
		}
	}

	/**
	 * Sync query for company loans. The action name sent is GetCompanyLoansChanged, not a name
	 * built from the method's.
	 */
	public void getPozyczkaFirmowaChanged(Long wersjaLokalna, HttpResponseHandler httpResponseHandler) {
		try {
			JSONObject zapytanie = new JSONObject();
			zapytanie.put("wersja", wersjaLokalna);
			zapytanie.put("appver", Utils.getVersion());
			zapytanie.put("geo", getGeoLocation(Location.get()));
			sendPost("GetCompanyLoansChanged", zapytanie.toString(), httpResponseHandler);
		} catch (JSONException e) {
			throw new RuntimeException("CB:20137 Błąd komunikacji");
		}
	}
	
}
