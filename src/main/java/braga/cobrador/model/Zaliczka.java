/*
 * Builds spinner entries for company advances: a prompt entry first, then one entry per JSON
 * element whose "amount" parses to a positive number.
 */
package braga.cobrador.model;

import android.content.Context;
import android.widget.ArrayAdapter;

import braga.cobrador.dao.FirmaDAO;

import org.json.JSONArray;

public class Zaliczka extends BaseModel {

    public String amount;
    public String idCompany;
    public String maxAmount;

    public static ArrayAdapter<Zaliczka> getAdapterForSpinner(JSONArray jsonArr,
                                                              Context context, int resId)
    {
        ArrayAdapter<Zaliczka> adapter = new ArrayAdapter<>(context, resId);
        adapter.setDropDownViewResource(resId);

        // The placeholder has a null idCompany, so toString shows the selection prompt instead of
        // looking up a company.
        adapter.add(Zaliczka.getDummmy());

        for (int i=0; i<jsonArr.length(); i++) {
            try {
                Zaliczka za = new Zaliczka();
                za.idCompany = jsonArr.getJSONObject(i).getString("idCompany");
                za.maxAmount = jsonArr.getJSONObject(i).getString("amount");

                // "0" or a negative amount is skipped, and a non-numeric amount or missing key is
                // dropped by the empty catch; "150" is kept and shown as the company name plus "
                // (max: 150)".
                double kwota = Double.parseDouble(za.maxAmount);
                if (kwota > 0) {
                    adapter.add(za);
                }

            } catch (Throwable t) {}
        }

        return adapter;
    }

    private static Zaliczka getDummmy() {
        Zaliczka a = new Zaliczka();
        a.amount = "";
        a.idCompany = null;
        return a;
    }

    @Override
    public String toString() {
        if (idCompany != null) {
            return this.getCompany().nazwa + " (max: " + maxAmount + ")";
        }
        else {
            return "-= Wybierz firmę zaliczek =-";
        }
    }

    public Firma getCompany(){
        return FirmaDAO.get(idCompany);
    }

}
