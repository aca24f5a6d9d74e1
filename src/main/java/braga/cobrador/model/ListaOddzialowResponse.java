/*
 * List of OddzialType rows parsed from the "lista" array of a JSON text. On any JSON error the
 * rows read so far are discarded and a fresh empty response is returned, so a JSON failure never
 * yields null.
 */
package braga.cobrador.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaOddzialowResponse {
	public ArrayList<OddzialType> oddzialy;

	public ListaOddzialowResponse() {
		oddzialy = new ArrayList<OddzialType>();
	}

	
	public static ListaOddzialowResponse importFromJson(String jsonString) {
		try {
			JSONObject jsonObject;
			jsonObject = new JSONObject(jsonString);

			ListaOddzialowResponse response = new ListaOddzialowResponse();
			JSONArray listaJSON = jsonObject.getJSONArray("lista");
			for (int i = 0; i < listaJSON.length(); i++) {
				JSONObject row = listaJSON.getJSONObject(i);
				response.oddzialy.add(OddzialType.importFromJson(row));
			}
			return response;
		} catch (JSONException e) {
		}
		return new ListaOddzialowResponse();
	}
}
