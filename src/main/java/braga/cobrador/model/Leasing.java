/*
 * Lease contract model filled from server JSON by updateFromJSON. Several parts arrive as raw JSON
 * text (the installment due, the deferral components, the leased items and the meta data). Each is
 * parsed only on the first call of its getter and then cached. updateFromJSON does not reset those
 * caches, so a getter called before an update keeps returning the earlier result. Company, client
 * and product are looked up by id through their DAOs on each call. Parse failures in the lazy
 * getters are swallowed or logged, which leaves empty or partly filled results rather than
 * exceptions.
 */
package braga.cobrador.model;

import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.ProduktDAO;
import braga.cobrador.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Leasing extends BaseModel {
	
	/**
	 * These are the values convertStatus produces from the numeric status in JSON; OTHER covers
	 * every code other than 100 and 200.
	 */
	public static String AKTYWNA = "Aktywna";
	public static String OFERTA = "Oferta";
	public static String OTHER = "Inny";
	/**
	 * kod klienta
	 */
	public String kodKlienta;

	/**
	 * id leasingu w systemie
	 */
	public String idLeasing;

	/**
	 * id produktu
	 */
	public Integer idProdukt;

	/**
	 * numer umowy
	 */
	public String numerUmowy;

	/**
	 * data udzielenia leasingu
	 */
	public String dataUdzielenia;

	/**
	 * kwota ofertowa do splaty
	 */
	public String kwota;

	/**
	 * kwota zaplacona
	 */
	public String zaplacono;

	
	/**
	 * symbol firmy z bazy danych
	 */
	public String idFirma;

	/**
	 * wersja rekordu
	 */
	public String wersja;

	/**
	 * status sprzedaży
	 */
	public String status;

	/**
	 * GUID sprzedaży
	 */
	public String guid;

	/**
	 * kwota nastepnej raty do zaplaty
	 */
	public String kwotaNastepnejRaty;
	
	/**
	 * rata do zaplaty w formacie JSON
	 */
	public String rataDoZaplatyJSON;
	
	/** 
	 * rata do zaplaty w formacie netto/brutto
	 */
	protected RataLeasingu rataLeasingu;
	
	/** 
	 * wybrana rata do zaplaty w formacie netto/brutto
	 */
	private RataLeasinguSplacana rataSplacana;
	
	/**
	 * skladowe odroczenia ceny w formacie JSON
	 */
	public String skladoweOdroczeniaJSON;
	
	/**
	 * pozostało do spłaty 
	 */
	public String pozostaloDoSplacenia;
	
	/** 
	 * skladowe odroczenia odczytane z pola "skladoweOdroczenia"
	 */
	protected ArrayList<SkladowaRatyLeasingu> skladowaOdroczeniaRatyLeasingu;

	/**
	 * skladowe wybrane do splaty
	 */
	protected ArrayList<SkladowaRatyLeasingu> wybraneSkladowaRatyLeasingu;

	/**
	 * przedmiot leasingu json
	 */
	public String przedmiotLeasinguJSON;

	
	/**
	 * wartosc raty light
	 */
	public Double rataLight;

	/**
	 * kwota wykupu netto
	 */
	public Double kwotaWykupuNetto;
	/**
	 * Reset to 0 on each updateFromJSON and replaced only when the JSON has this key, the same as
	 * kwotaWykupuNetto.
	 */
	public Double kwotaWykupuNettoLight;	

	/**
	 * czy mozliwa zmiana harmonogramu spłaty
	 */
	public Boolean mozliwaZmianaHarmonogramu;	

	/**
	 * opis leasingu
	 */
	public String opis;
	
	/**
	 * max wartosc do zamkniecia leasingu
	 */
	public Double maxKwotaZamkniecia = 0D;
	
	/**
	 * min wartosc do zatrzymania leasingu
	 */
	public Double minKwotaZamkniecia = 0D;

	/**
	 * meta dane z leasingu
	 */
	protected LeasingMeta meta;
	/**
	 * Raw meta text copied by updateFromJSON and parsed on the first getMeta call; it keeps the
	 * empty default when the JSON has no "meta" key.
	 */
	public String metaJSON = ""; 
	
	/**
	 * These four totals start at 0 and are overwritten only when their keys appear in the JSON; an
	 * absent key keeps the value from an earlier update.
	 */
	public Double kosztyDoSplaceniaNetto = 0D;
	public Double kapitalDoSplatyNetto = 0D;
	public Double kosztyDoSplaceniaBrutto = 0D;
	public Double kapitalDoSplatyBrutto = 0D;
	
	/**
	 * Filled lazily by getPrzedmiotyLeasingu; null means the items have not been parsed yet.
	 */
	public ArrayList<PrzedmiotLeasingu> przedmiotyLeasingu;
	/**
	 * przedmiot leasingu
	 */
	public PrzedmiotLeasingu przedmiotLeasingu;
	
	/**
	 * Only the selection list is created up front; the other lists and parsed objects stay null
	 * until their getters build them.
	 */
	public Leasing() {
		super();
		wybraneSkladowaRatyLeasingu = new ArrayList<SkladowaRatyLeasingu>();
		kosztyDoSplaceniaNetto = 0d;
		kapitalDoSplatyNetto = 0d;
		kosztyDoSplaceniaBrutto = 0d;
		kapitalDoSplatyBrutto = 0d;
	}
	
	/**
	 * Placeholder lease whose contract number is a prompt text, with empty ids and product id 0,
	 * so toString starts with that prompt.
	 */
	public static Leasing getDummmy() {
		Leasing l = new Leasing();
		l.idProdukt = 0;
		l.idLeasing = "";
		l.numerUmowy = "-= Wybierz =-";
		l.kwota = "";
		l.zaplacono = "";
		l.idFirma = "";
		return l;
		
	}
	
	public Firma getFirma() {
		return FirmaDAO.get(idFirma);
	}
	
	/**
	 * For example, status 200 gives "Aktywna", 100 gives "Oferta", and 300 or any other code gives
	 * "Inny".
	 */
	private String convertStatus(int status) {
		switch(status) {
			case 100 : return OFERTA;
			case 200: return AKTYWNA;
			default : return OTHER; 
		}
	}
	@Override
	public String toString() {
		// Parts are appended one by one. If the company lookup, the parsing of kwota or anything
		// else throws, the catch keeps whatever was appended so far. With kwota "abc" the title is
		// the contract number plus the company name only.
		String title = numerUmowy;
		try {
			title += " " + getFirma().nazwa;
			title += " ( " + Utils.formatMoney(Double.parseDouble(kwota)) + ")";
			title += " " + opis;
		}catch (Throwable e) {
			
		}
		return title;
	}
	/**
	 * ustawia dane na podstawie object
	 * @param jsonObject
	 */
	public void updateFromJSON(JSONObject jsonObject) throws JSONException{
		// The keys from idLeasing to przedmiotLeasingu must all be present; otherwise
		// JSONException stops the update part way, with the earlier fields already overwritten.
		idLeasing = jsonObject.getString("idLeasing");
		idProdukt = jsonObject.getInt("idProdukt");
		kodKlienta = jsonObject.getString("kodKlienta");
		numerUmowy  = jsonObject.getString("numerUmowy");
		dataUdzielenia  = jsonObject.getString("dataUdzielenia");
		kwota  = jsonObject.getString("kwota");
		pozostaloDoSplacenia  = jsonObject.getString("pozostaloDoSplacenia");
		zaplacono  = jsonObject.getString("zaplacono");
		idFirma  = jsonObject.getString("idFirma");
		wersja  = jsonObject.getString("wersja");
		// The numeric status is stored as its text label; see convertStatus.
		status  = convertStatus(jsonObject.getInt("status"));
		guid  = jsonObject.getString("guid");
		kwotaNastepnejRaty  = jsonObject.getString("kwotaNastepnejRaty");
		rataDoZaplatyJSON = jsonObject.getString("rataDoZaplaty");
		skladoweOdroczeniaJSON  = jsonObject.getString("skladoweOdroczenia");
		przedmiotLeasinguJSON = jsonObject.getString("przedmiotLeasingu");
		// By default the light installment equals the next installment amount, so
		// kwotaNastepnejRaty must be numeric text or parseDouble throws NumberFormatException. An
		// explicit non-null "rataLight" then replaces it.
		rataLight = Double.parseDouble(kwotaNastepnejRaty);
		mozliwaZmianaHarmonogramu = false;
		// mozliwaZmianaHarmonogramu is read only when "rataLight" exists, and then its key is
		// required even if rataLight itself is null; otherwise it stays false.
		if (jsonObject.has("rataLight")) {
			if (!jsonObject.isNull("rataLight"))
				rataLight = jsonObject.getDouble("rataLight");
			mozliwaZmianaHarmonogramu = jsonObject.getBoolean("mozliwaZmianaHarmonogramu");
		}
		
		// kwotaWykupuNetto, kwotaWykupuNettoLight and opis are reset on every call. The fields
		// after them keep an earlier value when their key is missing.
		kwotaWykupuNetto = 0D;
		if (jsonObject.has("kwotaWykupuNetto")) {
			kwotaWykupuNetto = jsonObject.getDouble("kwotaWykupuNetto");
		}
		kwotaWykupuNettoLight = 0D;
		if (jsonObject.has("kwotaWykupuNettoLight")) {
			kwotaWykupuNettoLight = jsonObject.getDouble("kwotaWykupuNettoLight");
		}
		opis = "";
		if (jsonObject.has("opis")) {
			opis = jsonObject.getString("opis");
		}
		if (jsonObject.has("maxKwotaZamkniecia")) {
			maxKwotaZamkniecia = jsonObject.getDouble("maxKwotaZamkniecia");
		}
		if (jsonObject.has("minKwotaZamkniecia")) {
			minKwotaZamkniecia = jsonObject.getDouble("minKwotaZamkniecia");
		}
		if (jsonObject.has("meta")) {
			metaJSON = jsonObject.getString("meta");
		}
		if (jsonObject.has("kosztyDoSplaceniaNetto")) {
			kosztyDoSplaceniaNetto = jsonObject.getDouble("kosztyDoSplaceniaNetto");
		}
		if (jsonObject.has("kapitalDoSplatyNetto")) {
			kapitalDoSplatyNetto = jsonObject.getDouble("kapitalDoSplatyNetto");
		}
		if (jsonObject.has("kosztyDoSplaceniaBrutto")) {
			kosztyDoSplaceniaBrutto = jsonObject.getDouble("kosztyDoSplaceniaBrutto");
		}
		if (jsonObject.has("kapitalDoSplatyBrutto")) {
			kapitalDoSplatyBrutto = jsonObject.getDouble("kapitalDoSplatyBrutto");
		}
		// A "przedmiotyLeasingu" value replaces the single-item text read above;
		// getPrzedmiotyLeasingu accepts either a JSON object or an array.
		if (jsonObject.has("przedmiotyLeasingu")) {
			przedmiotLeasinguJSON = jsonObject.getString("przedmiotyLeasingu");
		}
}


	
	/**
	 *  Czyta klienta przypisanego do leasingu
	 * @return klient
	 */	
	public Klient getKlient() {
		// Looks the client up through KlientDAO on every call; nothing is cached here.
		return KlientDAO.get(kodKlienta);
	}
	
	/**
	 * czyta dane o ratach 
	 */
	public RataLeasingu getRata() {
		// Parsed once. If the text is not valid JSON or the conversion throws, the empty
		// RataLeasingu created first is cached and returned, and parsing is not retried.
		if (rataLeasingu == null) {
			rataLeasingu = new RataLeasingu();
			try {
				JSONObject jsonObject = new JSONObject(rataDoZaplatyJSON);
				rataLeasingu = RataLeasingu.convert(jsonObject);
			} catch (JSONException e) {
			}
		}
		return rataLeasingu;
	}
	
	/** 
	 * pobiera dane o wybranej racie do splaty
	 * @return obiekt RataLeasinguSplacana
	 */
	public RataLeasinguSplacana getRataSplacana() {
		// Built once from getRata() and this lease, then the same instance is returned on every
		// later call.
		if (rataSplacana == null) {
			rataSplacana = new RataLeasinguSplacana(getRata(), this);
		}
		return rataSplacana;
	}
	
	
	public ArrayList<SkladowaRatyLeasingu> getSkladoweOdroczenia() {
		// Each array element becomes one component. On a JSON error the stack trace is printed and
		// the list keeps the components parsed before the failure, with no retry later.
		if (skladowaOdroczeniaRatyLeasingu == null) {
			skladowaOdroczeniaRatyLeasingu = new ArrayList<SkladowaRatyLeasingu>();
			try {
				JSONArray array = new JSONArray(skladoweOdroczeniaJSON);
				for(int i = 0; i < array.length(); i++) {
					SkladowaRatyLeasingu skl = SkladowaRatyLeasingu.updateFromJSON(array.getJSONObject(i));
					skladowaOdroczeniaRatyLeasingu.add(skl);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return skladowaOdroczeniaRatyLeasingu;
	}
	
	/**
	 * zwraca sume wszystkich wymaganych do wplaty skladowych
	 * @return suma
	 */
	public Double getSumaSkladowyOdroczenia() {
		// Sums kwotaWymagana over every deferral component and rounds to two decimals: 12.345 +
		// 0.001 = 12.346, times 100 is 1234.6, which rounds to 1235 and divides back to 12.35.
		Double s = 0d;
		for(SkladowaRatyLeasingu sk : getSkladoweOdroczenia()) {
			s += sk.kwotaWymagana;
		}
		s = Math.round(s.doubleValue() * 100 ) / 100d;
		return s;
	}
	
	public ArrayList<SkladowaRatyLeasingu> getSkladoweWybrane() {
		// Returns the list itself, not a copy, so callers change this lease's selection by adding
		// or removing items.
		return wybraneSkladowaRatyLeasingu;
	}
	
	/**
	 * zwraca tablice z przedmiotami leasingu
	 */
	public ArrayList<PrzedmiotLeasingu> getPrzedmiotyLeasingu() {
		// JSONTokener decides the shape: an object yields one item, an array yields one item per
		// element, and any other value leaves the list empty. The przedmiotLeasingu field ends up
		// holding the last item built.
		if (przedmiotyLeasingu == null) {
			przedmiotyLeasingu = new ArrayList<PrzedmiotLeasingu>();
			
			try {
				Object json = new JSONTokener(przedmiotLeasinguJSON).nextValue();
				if (json instanceof JSONObject) {
					JSONObject jobject = (JSONObject)json;
					przedmiotLeasingu = new PrzedmiotLeasingu();

					przedmiotLeasingu.opis = jobject.getString("opis");
					przedmiotLeasingu.model = jobject.getString("model");
					przedmiotLeasingu.numerSeryjny = jobject.getString("numerSeryjny");
					przedmiotLeasingu.rokProdukcji = jobject.getString("rokProdukcji");
					przedmiotLeasingu.kolor = jobject.getString("kolor");
					przedmiotLeasingu.uwagi = jobject.getString("uwagi");
					przedmiotLeasingu.isNowy = jobject.getBoolean("isNowy");
					przedmiotLeasingu.isSprawny = jobject.getBoolean("isSprawny");
					przedmiotLeasingu.isKompletny = jobject.getBoolean("isKompletny");
					przedmiotLeasingu.isPosiadaInstrukcje = jobject.getBoolean("isPosiadaInstrukcje");
					przedmiotLeasingu.isKarteGwarancyjna = jobject.getBoolean("isKarteGwarancyjna");
					if (jobject.has("idPrzedmiotLeasingu"))
						przedmiotLeasingu.idPrzedmiotLeasingu = jobject.getInt("idPrzedmiotLeasingu");
					if (jobject.has("desc"))
						przedmiotLeasingu.desc = jobject.getString("desc");
					else {
						// Without "desc" the text joins opis, model and uwagi with single spaces,
						// so opis "Drill", model "A2" and an empty uwagi give "Drill A2 " with a
						// trailing space.
						przedmiotLeasingu.desc = przedmiotLeasingu.opis + " " + przedmiotLeasingu.model + " "  + przedmiotLeasingu.uwagi;
					}
					przedmiotyLeasingu.add(przedmiotLeasingu);						
				} else if (json instanceof JSONArray) {
					// Applies the same field mapping as the single-object branch to each element
					// in order.
					for(int i = 0; i < ((JSONArray) json).length(); i++) {
						JSONObject jobject = ((JSONArray) json).getJSONObject(i);
						przedmiotLeasingu = new PrzedmiotLeasingu();
						przedmiotLeasingu.opis = jobject.getString("opis");
						przedmiotLeasingu.model = jobject.getString("model");
						przedmiotLeasingu.numerSeryjny = jobject.getString("numerSeryjny");
						przedmiotLeasingu.rokProdukcji = jobject.getString("rokProdukcji");
						przedmiotLeasingu.kolor = jobject.getString("kolor");
						przedmiotLeasingu.uwagi = jobject.getString("uwagi");
						przedmiotLeasingu.isNowy = jobject.getBoolean("isNowy");
						przedmiotLeasingu.isSprawny = jobject.getBoolean("isSprawny");
						przedmiotLeasingu.isKompletny = jobject.getBoolean("isKompletny");
						przedmiotLeasingu.isPosiadaInstrukcje = jobject.getBoolean("isPosiadaInstrukcje");
						przedmiotLeasingu.isKarteGwarancyjna = jobject.getBoolean("isKarteGwarancyjna");
						if (jobject.has("idPrzedmiotLeasingu"))
							przedmiotLeasingu.idPrzedmiotLeasingu = jobject.getInt("idPrzedmiotLeasingu");
						if (jobject.has("desc"))
							przedmiotLeasingu.desc = jobject.getString("desc");
						else {
							przedmiotLeasingu.desc = przedmiotLeasingu.opis + " " + przedmiotLeasingu.model + " "  + przedmiotLeasingu.uwagi;
						}
						przedmiotyLeasingu.add(przedmiotLeasingu);						
					}
				}
			} catch (JSONException e) {
				// On a missing key the failure is reported to telemetry and the list keeps the
				// items added before it; the cache is not rebuilt on later calls.
				Telemetry.telemetryException("model.Leasing.getPrzedmiotyLeasingu", e);
			}
		}
		return przedmiotyLeasingu;
	}
	
	/**
	 * zwraca zaladowane do obiektu LeasingMeta
	 */
	public LeasingMeta getMeta() {
		// meta is created before parsing. If parsing fails, for instance when metaJSON holds no
		// JSON object, the returned object keeps its defaults plus any fields set before the
		// failing key.
		if (meta == null) {
			try {
				meta = new LeasingMeta();
				JSONObject json = new JSONObject(metaJSON);
				meta.aneksPrzedluzenieOkres = json.getString("aneksPrzedluzenieOkres");
				meta.aneksSumaKosztow = json.getDouble("aneksSumaKosztow");
				meta.mozliwoscAneksowania = json.getBoolean("mozliwoscAneksowania");
				meta.dataOstatniejRaty = json.getString("dataOstatniejRaty");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return meta;
	}
	
	/**
	 *  Czyta produkt przypisany do leasingu
	 * @return produkt
	 */	
	public Produkt getProdukt() {
		
		// Fetched through ProduktDAO by idProdukt on every call.
		return ProduktDAO.get(idProdukt);
	}
}
