/*
 * Parses a meta JSON string into payment amounts, a schedule-change flag and a list of
 * PrzedmiotZastawu items. Every field starts from zero, false or an empty list, so a failed parse
 * still yields a usable object.
 */
package braga.cobrador.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LombardowaMeta {
    public Boolean mozliwaZmianaHarmonogramu;
    public Double rataLight;
    public Double rataStandard;
    public Double kwotaWyplaty;
    protected ArrayList<PrzedmiotZastawu> przedmiotyZastawu ;

    public LombardowaMeta() {
        this.mozliwaZmianaHarmonogramu = false;

        this.rataLight = 0d;
        this.rataStandard = 0d;
        this.kwotaWyplaty = 0d;
        this.przedmiotyZastawu = new ArrayList<>();
    }
    /**
     * Fields read before a JSONException keep their parsed values and the rest stay at their
     * defaults. The items array is read first, so a bad element leaves all three amounts at zero.
     * The exception is printed, not rethrown.
     */
    public LombardowaMeta(String json) {
        this.mozliwaZmianaHarmonogramu = false;
        this.rataLight = 0d;
        this.rataStandard = 0d;
        this.kwotaWyplaty = 0d;
        this.przedmiotyZastawu = new ArrayList<>();

        try {
            JSONObject obj = new JSONObject(json);
            if(obj.optJSONArray("przedmiotyZastawu") != null) {
                JSONArray ja = obj.optJSONArray("przedmiotyZastawu");
                for(int i=0;i<ja.length();++i) {
                    this.przedmiotyZastawu.add(
                            new PrzedmiotZastawu(ja.getString(i))
                    );
                }
            }

            this.rataLight = obj.optDouble("rataLight", 0d);
            this.rataStandard = obj.optDouble("rataStandard", 0d);
            this.kwotaWyplaty = obj.optDouble("kwotaWyplaty", 0d);
            this.mozliwaZmianaHarmonogramu = obj.optBoolean("mozliwaZmianaHarmonogramu", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this object.
     */
    public ArrayList<PrzedmiotZastawu> getPrzedmiotyZastawu() {
        return przedmiotyZastawu;
    }
}
