/*
 * Holds a company loan received as JSON. updateFromJSON copies the scalar fields, keeps the
 * next-instalment, deferral-component and meta data as raw JSON strings, and clears the objects
 * cached from earlier data. getRata, getSkladoweOdroczenia, getRataSplacana and getMeta parse
 * those strings on their first call and cache the result, so they reflect the latest
 * updateFromJSON only when called after it. The company and client are looked up through FirmaDAO
 * and KlientDAO by idFirma and kodKlienta on every call, with no caching.
 */
package braga.cobrador.model;

import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pozyczka mozliwa do obslugi z poziomu Cobradora
 *
 */
public class PozyczkaFirmowa extends BaseModel {

    /**
     * Labels that convertStatus returns for the numeric status codes.
     */
    public static String OFERTA = "Oferta";
    public static String AKTYWNA = "Aktywna";
    public static String OTHER = "Inny";
    public Integer     idProdukt;

    public String idPozyczkaFirmowa;
    public String idFirma;
    public String kodKlienta;
    public String numerUmowy;
    public String dataUdzielenia;
    public String kwota;
    public String pozostaloDoSplacenia;
    public String zaplacono;

    public String kwotaNastepnejRaty;

    public String przedmiotPrzewlaszczeniaJSON;
    public String skladoweOdroczeniaJSON;
    public String rataDoZaplatyJSON;

    public PrzedmiotLeasingu przedmiotLeasingu;
    /**
     * Cache for getSkladoweOdroczenia; null means the list has not yet been built from
     * skladoweOdroczeniaJSON.
     */
    protected ArrayList<SkladowaRatyPozyczkiFirmowej> skladowaOdroczeniaRatyPozyczkiFirmowej;

    public String wersja;
    public String guid;
    public String status;
    public String opis;

    /**
     * Cache for getRata; null means rataDoZaplatyJSON has not been parsed yet.
     */
    protected RataPozyczkiFirmowej rataPozyczkiFirmowej;
    public Double rataLight;
    public Boolean mozliwaZmianaHarmonogramu;
    public Double kwotaWykupuNetto;
    public Double kwotaWykupuNettoLight;

    protected ArrayList<RataPozyczkiFirmowej> raty;
    protected LeasingMeta meta;

    /**
     * updateFromJSON overwrites these limits, metaJSON and the four cost totals below only when
     * their key is present, so an absent key keeps the previous value, which starts at 0 or "".
     */
    public Double maxKwotaZamkniecia = 0D;
    public Double minKwotaZamkniecia = 0D;

    /**
     * Stays "" until a meta key arrives; an empty string is not valid JSON, so getMeta then
     * returns a LeasingMeta with none of its fields set.
     */
    public String metaJSON = "";

    public Double kosztyDoSplaceniaNetto = 0D;
    public Double kapitalDoSplatyNetto = 0D;
    public Double kosztyDoSplaceniaBrutto = 0D;
    public Double kapitalDoSplatyBrutto = 0D;
    
    public PozyczkaFirmowa() {

    }

    /**
     * Placeholder whose contract number is the selection prompt; the fields not set here stay
     * null.
     */
    public static PozyczkaFirmowa getDummmy() {
        PozyczkaFirmowa firmowa = new PozyczkaFirmowa();
        firmowa.idProdukt = 0;
        firmowa.idPozyczkaFirmowa = "";
        firmowa.numerUmowy = "-= Wybierz =-";
        firmowa.kwota = "";
        firmowa.zaplacono = "";
        firmowa.idFirma = "";
        return firmowa;
    }

    public Firma getFirma() {
        return FirmaDAO.get(idFirma);
    }

    /**
     * Maps 100 to OFERTA and 200 to AKTYWNA; any other code, such as 300, gives OTHER.
     */
    private String convertStatus(int status) {
        switch (status) {
            case 100: return OFERTA;
            case 200: return AKTYWNA;
            default: return OTHER;
        }
    }

    /**
     * Starts from numerUmowy and appends company name, formatted amount and description; the first
     * failure ends the appending, since Throwable is caught, and the parts added so far are
     * returned.
     */
    public String toString() {
        String label = this.numerUmowy;
        try {
            label += " " + getFirma().nazwa;
            label += " ( " + Utils.formatMoney(Double.parseDouble(this.kwota)) +")";
            label += " " + this.opis;
        } catch (Throwable t) {

        }
        return label;
    }

    /**
     * Every key read with a plain get call is required; a missing one throws JSONException and
     * leaves this object partly updated.
     */
    public void updateFromJSON(JSONObject object) throws JSONException {
        this.idPozyczkaFirmowa  = object.getString("idPozyczkaFirmowa");
        this.idProdukt          = object.getInt("idProdukt");
        this.kodKlienta         = object.getString("kodKlienta");
        this.numerUmowy         = object.getString("numerUmowy");
        this.dataUdzielenia     = object.getString("dataUdzielenia");
        this.kwota              = object.getString("kwota");
        this.pozostaloDoSplacenia = object.getString("pozostaloDoSplacenia");
        this.zaplacono          = object.getString("zaplacono");
        this.idFirma            = object.getString("idFirma");
        this.wersja             = object.getString("wersja");
        this.status             = convertStatus(object.getInt("status"));
        this.guid               = object.getString("guid");
        this.kwotaNastepnejRaty = object.getString("kwotaNastepnejRaty");
        // Both JSON strings are stored raw and parsed only on the first call to getRata and
        // getSkladoweOdroczenia after this; the cached results of the previous data are dropped.
        this.rataDoZaplatyJSON = object.getString("rataDoZaplaty");
        this.skladoweOdroczeniaJSON = object.getString("skladoweOdroczenia");
        this.rataPozyczkiFirmowej = null;
        this.skladowaOdroczeniaRatyPozyczkiFirmowej = null;
        // Cleared as well because it is built from getRata and would otherwise keep the previous
        // instalment.
        this.rataSplacana = null;
        // Dropped so that getMeta parses metaJSON again.
        this.meta = null;
        this.przedmiotPrzewlaszczeniaJSON = "{}";

        // lite
        this.rataLight = Double.parseDouble(this.kwotaNastepnejRaty);

        this.mozliwaZmianaHarmonogramu = false;
        // rataLight replaces the default only when it is present and not null;
        // mozliwaZmianaHarmonogramu is then required, whether or not rataLight was null.
        if (object.has("rataLight")) {
            if (!object.isNull("rataLight")) {
                this.rataLight = object.getDouble("rataLight");
            }
            this.mozliwaZmianaHarmonogramu = object.getBoolean("mozliwaZmianaHarmonogramu");
        }

        // Unlike the closing limits, these are reset to 0 on each call when their key is absent.
        this.kwotaWykupuNetto = 0D;
        if (object.has("kwotaWykupuNetto")) {
            this.kwotaWykupuNetto = object.getDouble("kwotaWykupuNetto");
        }

        this.kwotaWykupuNettoLight = 0D;
        if (object.has("kwotaWykupuNettoLight")) {
            this.kwotaWykupuNettoLight = object.getDouble("kwotaWykupuNettoLight");
        }

        this.opis = "";
        if (object.has("opis")) {
            this.opis = object.getString("opis");
        }

        if (object.has("maxKwotaZamkniecia")) {
            this.maxKwotaZamkniecia = object.getDouble("maxKwotaZamkniecia");
        }

        if (object.has("minKwotaZamkniecia")) {
            this.minKwotaZamkniecia = object.getDouble("minKwotaZamkniecia");
        }

        if (object.has("meta")) {
            this.metaJSON = object.getString("meta");
        }

        if (object.has("kosztyDoSplaceniaNetto")) {
            this.kosztyDoSplaceniaNetto = object.getDouble("kosztyDoSplaceniaNetto");
        }

        if (object.has("kapitalDoSplatyNetto")) {
            this.kapitalDoSplatyNetto = object.getDouble("kapitalDoSplatyNetto");
        }

        if (object.has("kosztyDoSplaceniaBrutto")) {
            this.kosztyDoSplaceniaBrutto = object.getDouble("kosztyDoSplaceniaBrutto");
        }

        if (object.has("kapitalDoSplatyBrutto")) {
            this.kapitalDoSplatyBrutto = object.getDouble("kapitalDoSplatyBrutto");
        }

    }

    public Klient getKlient() {
        return KlientDAO.get(this.kodKlienta);
    }

    /**
     * Zwraca najblizsza rate
     */
    public RataPozyczkiFirmowej getRata() {
        // On a parse failure the empty RataPozyczkiFirmowej made first stays cached and is
        // returned, so the caller never gets null.
        if (this.rataPozyczkiFirmowej == null) {
            this.rataPozyczkiFirmowej = new RataPozyczkiFirmowej();
            try {
                this.rataPozyczkiFirmowej = RataPozyczkiFirmowej.convert(new JSONObject(this.rataDoZaplatyJSON));
            } catch (JSONException e) {
                // intentionally ignored
            }
        }
        return this.rataPozyczkiFirmowej;
    }

    /**
     * Cache for getRataSplacana, cleared by updateFromJSON.
     */
    private RataPozyczkiFirmowejSplacana rataSplacana;

    public RataPozyczkiFirmowejSplacana getRataSplacana() {
        if (this.rataSplacana == null) {
            // Built from getRata, so it also triggers parsing of rataDoZaplatyJSON.
            this.rataSplacana = new RataPozyczkiFirmowejSplacana(this.getRata(), this);
        }
        return this.rataSplacana;
    }

    public ArrayList<SkladowaRatyPozyczkiFirmowej> getSkladoweOdroczenia() {
        // If parsing fails partway, the items added so far stay cached and later calls do not
        // retry.
        if (this.skladowaOdroczeniaRatyPozyczkiFirmowej == null) {
            this.skladowaOdroczeniaRatyPozyczkiFirmowej = new ArrayList<>();
            try {
                JSONArray list = new JSONArray(this.skladoweOdroczeniaJSON);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    SkladowaRatyPozyczkiFirmowej skladowaRaty = SkladowaRatyPozyczkiFirmowej.updateFromJSON(obj);
                    this.skladowaOdroczeniaRatyPozyczkiFirmowej.add(skladowaRaty);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this.skladowaOdroczeniaRatyPozyczkiFirmowej;
    }

    public Double getSumaSkladowyOdroczenia() {
        Double suma = 0D;
        Iterator<SkladowaRatyPozyczkiFirmowej> iter = this.getSkladoweOdroczenia().iterator();
        while (iter.hasNext()) {
            SkladowaRatyPozyczkiFirmowej item = iter.next();
            suma += item.kwotaWymagana;
        }
        // Rounds to two decimals: a total of 12.345 gives 1234.5, rounds to 1235, and returns
        // 12.35.
        return  (double) Math.round(suma * 100 ) / 100;
    }

    /**
     * Caller-managed selection; the getter returns this same list, so changes to it are visible
     * here.
     */
    protected ArrayList<SkladowaRatyPozyczkiFirmowej> wybraneSkladowaRatyPozyczkiFirmowej = new ArrayList<>();

    public ArrayList<SkladowaRatyPozyczkiFirmowej> getSkladoweWybrane() {
        return wybraneSkladowaRatyPozyczkiFirmowej;
    }

    public LeasingMeta getMeta() {
        // Any parse or missing-key failure leaves the fields set before it in place, and that
        // partial object is cached.
        if (this.meta == null) {
            try {
                this.meta = new LeasingMeta();
                JSONObject obj = new JSONObject(this.metaJSON);
                this.meta.aneksPrzedluzenieOkres = obj.getString("aneksPrzedluzenieOkres");
                this.meta.aneksSumaKosztow = obj.getDouble("aneksSumaKosztow");
                this.meta.mozliwoscAneksowania = obj.getBoolean("mozliwoscAneksowania");
                this.meta.dataOstatniejRaty = obj.getString("dataOstatniejRaty");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this.meta;
    }

}
