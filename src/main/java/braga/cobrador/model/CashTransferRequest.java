/*
 * Describes a cash transfer between two clients and companies, with DAO lookups for the company,
 * sender and product and a JSON form for sending. The constructor sets defaults after BaseModel
 * has filled its identifiers.
 */
package braga.cobrador.model;

import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.ProduktDAO;

import org.json.JSONException;
import org.json.JSONObject;

public class CashTransferRequest extends BaseModel {
    public String idFirma;

    public String kodKlientaFrom;
    public String kodKlientaTo;

    public Integer idFirmaFrom;
    public Integer idFirmaTo;

    public Double kwota;
    public Double oplata;
    public String data;
    public Integer idProdukt;
    public Integer idWaluty;

    public AmlInfoType     aml;

    public Paragon paragon;

    public String numer;

    public CashTransferRequest(){
        // Takes Firma.MIP's value at construction time and currency id 1; callers may overwrite
        // both.
        this.idFirma = Firma.MIP;
        this.idWaluty = 1;
    }

    public Firma getFirma(){
        return FirmaDAO.get(this.idFirma);
    }

    public Klient getKlientFrom(){
        return KlientDAO.get(this.kodKlientaFrom);
    }

    public Produkt getProdukt(){
        return ProduktDAO.get(this.idProdukt);
    }

    public JSONObject toJSONObject(){
        // Serialises only the ten transfer fields; aml, paragon, numer and the BaseModel fields
        // are left out. A JSONException is printed and the partly filled object returned.
        JSONObject jo = new JSONObject();
        try {
            jo.put("kodKlientaFrom", this.kodKlientaFrom);
            jo.put("kodKlientaTo", this.kodKlientaTo);
            jo.put("idFirmaFrom", this.idFirmaFrom);
            jo.put("idFirmaTo", this.idFirmaTo);
            jo.put("idFirma", this.idFirma);
            jo.put("kwota", this.kwota);
            jo.put("oplata", this.oplata);
            jo.put("data", this.data);
            jo.put("idProdukt", this.idProdukt);
            jo.put("idWaluty", this.idWaluty);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return jo;
    }

    public Firma getFirmaTo(){
        // Unlike getFirma, this converts an Integer id, so a null idFirmaTo throws
        // NullPointerException.
        return FirmaDAO.get(this.idFirmaTo.toString());
    }
}
