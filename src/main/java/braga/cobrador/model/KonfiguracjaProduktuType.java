/*
 * Product configuration read from JSON by importFromJson. The two mode strings and czasRealizacji
 * are required and throw JSONException when missing, while the amount, discount, surcharge and
 * deferred-payment settings fall back to defaults.
 */
package braga.cobrador.model;

import org.json.JSONException;
import org.json.JSONObject;

public class KonfiguracjaProduktuType {
	public String trybNadania;
	public String trybDoreczenia;
	public Integer czasRealizacji;
	public Double kwotaMinimalna;
	public Double kwotaMaksymalna;
	public Double maksymalnyRabat;
	public Double maksymalnaDoplata;
	public Boolean platnoscOdroczona;
	
	public static KonfiguracjaProduktuType importFromJson(JSONObject jsonObject) throws JSONException {
		KonfiguracjaProduktuType prod = new KonfiguracjaProduktuType();
		prod.trybNadania = jsonObject.getString("trybNadania");
		prod.trybDoreczenia = jsonObject.getString("trybDoreczenia");
		prod.czasRealizacji = jsonObject.getInt("czasRealizacji");
		prod.kwotaMinimalna = jsonObject.optDouble("kwotaMinimalna", 0.00d);
		// Missing or non-numeric optional numbers take these defaults, so without kwotaMaksymalna
		// the upper bound is 999999999999.00 and without kwotaMinimalna the lower bound is 0.00.
		prod.kwotaMaksymalna = jsonObject.optDouble("kwotaMaksymalna", 999999999999.00d);
		prod.maksymalnyRabat = jsonObject.optDouble("maksymalnyRabat", 0.00d);
		prod.maksymalnaDoplata = jsonObject.optDouble("maksymalnaDoplata", 0.00d);
		prod.platnoscOdroczona = jsonObject.optBoolean("platnoscOdroczona", false);
		
		return prod;
	}

}
