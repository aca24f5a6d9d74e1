/*
 * Pledged item, either empty or filled from a JSON string. The parsing constructor uses opt reads,
 * so missing keys become defaults rather than errors: 0 for the id, "" for text and false for
 * flags.
 */
package braga.cobrador.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PrzedmiotZastawu {

    /**
     * Null only with the no-argument constructor; the JSON constructor sets 0 when the key is
     * missing.
     */
    public Integer idPrzedmiotZastawu = null;

    public String desc;
    public String opis;
    public String numerSeryjny;
    public String model;
    public String rokProdukcji;
    public String kolor;
    public Boolean isNowy;
    public Boolean isKompletny;
    public Boolean isSprawny;
    public Boolean isPosiadaInstrukcje;
    public Boolean isKarteGwarancyjna;
    public String uwagi;
    
    public PrzedmiotZastawu() {

    }

    /**
     * Only text that is not a valid JSON object throws JSONException here.
     */
    public PrzedmiotZastawu(String jsonStringData) throws JSONException{
        JSONObject object = new JSONObject(jsonStringData);
        this.idPrzedmiotZastawu      = object.optInt("idPrzedmiotZastawu");
        this.desc                   = object.optString("desc");
        this.opis                   = object.optString("opis");
        this.numerSeryjny           = object.optString("numerSeryjny");
        this.model                  = object.optString("model");
        this.rokProdukcji           = object.optString("rokProdukcji");
        this.kolor                  = object.optString("kolor");
        this.isNowy                 = object.optBoolean("isNowy");
        this.isKompletny            = object.optBoolean("isKompletny");
        this.isSprawny              = object.optBoolean("isSprawny");
        this.isPosiadaInstrukcje    = object.optBoolean("isPosiadaInstrukcje");
        this.isKarteGwarancyjna     = object.optBoolean("isKarteGwarancyjna");
        this.uwagi                  = object.optString("uwagi");
    }
    
}
