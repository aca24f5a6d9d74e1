/*
 * Parses the error list of a response object into number and description pairs.
 */
package braga.cobrador.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Error{
    public String number, description;

    public static ArrayList<Error> importFromJSONObject( JSONObject jo ) throws JSONException {
        ArrayList<Error> ret = new ArrayList<Error>();

        // jo.get throws JSONException when the key is absent; a non-array value yields an empty
        // list.
        Object x = jo.get("error");
        if ( ! ( x instanceof JSONArray ) ){
            return ret;
        }
        JSONArray err = (JSONArray) x;
        if ( err.length() > 0 ){
            for ( int i=0; i < err.length(); i++ ){
                Error row = new Error();
                // toString accepts numeric as well as string values for both keys.
                row.number = err.getJSONObject(i).get("number").toString();
                row.description = err.getJSONObject(i).get("description").toString();

                ret.add(row);
            }
        }
        return ret;
    }

}
