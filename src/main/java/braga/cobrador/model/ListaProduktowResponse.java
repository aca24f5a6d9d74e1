/*
 * List of ProduktPrzekazuType rows parsed from the "lista" array of a JSON text, one row per
 * element. A JSON error at any point yields a fresh response with an empty list instead of the
 * partial result, so a JSON failure never yields null.
 */
package braga.cobrador.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaProduktowResponse {
	public ArrayList<ProduktPrzekazuType> produkty;

	public ListaProduktowResponse() {
		produkty = new ArrayList<ProduktPrzekazuType>();
	}

	
	public static ListaProduktowResponse importFromJson(String jsonString) {
		try {
			JSONObject jsonObject;
			jsonObject = new JSONObject(jsonString);

			ListaProduktowResponse response = new ListaProduktowResponse();
			JSONArray listaJSON = jsonObject.getJSONArray("lista");
			for (int i = 0; i < listaJSON.length(); i++) {
				JSONObject row = listaJSON.getJSONObject(i);
				response.produkty.add(ProduktPrzekazuType.importFromJson(row));
				
			}
			return response;
		} catch (JSONException e) {
			ListaProduktowResponse r = new ListaProduktowResponse();
			r.produkty = new ArrayList<ProduktPrzekazuType>();
			return r;
		}
	}

}
