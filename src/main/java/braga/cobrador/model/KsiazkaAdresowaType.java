/*
 * Address book entry that converts to and from JSON. importFromJson requires every key, including
 * a nested "adres" object parsed by AdresType, and throws JSONException if any key is missing.
 * getJSONObject writes back all fields except idKsiazkaAdresowa and dataUtworzenia, so those two
 * do not survive a round trip.
 */
package braga.cobrador.model;

import org.json.JSONException;
import org.json.JSONObject;

public class KsiazkaAdresowaType extends BaseModel {
	public Integer idKsiazkaAdresowa; 
	public String uid;
	public String kodKlienta;
	public String nip;
	public String nazwa;
	public AdresType adres;
	public String dataUtworzenia;
	public String pesel;
	public String telefon;
	public String email;
	
	public static KsiazkaAdresowaType importFromJson(JSONObject json) throws JSONException {
		KsiazkaAdresowaType jref = new KsiazkaAdresowaType();
		jref.idKsiazkaAdresowa = json.getInt("idKsiazkaAdresowa");
		jref.uid = json.getString("uid");
		jref.kodKlienta = json.getString("kodKlienta");
		jref.nip = json.getString("nip");
		jref.nazwa = json.getString("nazwa");
		jref.adres = AdresType.importFromJson(json.getJSONObject("adres"));
		jref.dataUtworzenia = json.getString("dataUtworzenia");
		jref.pesel = json.getString("pesel");
		jref.telefon = json.getString("telefon");
		jref.email = json.getString("email");
		return jref;
	}
	
	public JSONObject getJSONObject() throws JSONException {
		JSONObject j = new JSONObject(); 
		j.put("uid", uid);
		j.put("kodKlienta", kodKlienta);
		j.put("nip", nip);
		j.put("nazwa", nazwa);
		// The nested address is serialized by AdresType.getJSONObject and stored under "adres".
		j.put("adres", adres.getJSONObject());
		j.put("pesel", pesel);
		j.put("telefon", telefon);
		j.put("email", email);
		
		return j;
	}
}
