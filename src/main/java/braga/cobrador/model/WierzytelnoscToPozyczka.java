/*
 * Links a debt, by id and contract number, to a loan payment. It holds whether to close the debt,
 * the payment text and two receipts. Its getters resolve the debt and company through DAOs on each
 * call.
 */
package braga.cobrador.model;

import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.WierzytelnoscDAO;

public class WierzytelnoscToPozyczka extends BaseModel {

    public String idWierzytelnosc;
    public String numerUmowy;
    public String idFirma;
    public Boolean zamknacWierzytelnosc;
    public String wplata;
    public Paragon paragonWplaty;
    public Paragon paragonPrzeksiegowania;

    public Wierzytelnosc getWierzytelnosc()
    {
        return WierzytelnoscDAO.get(idWierzytelnosc);
    }

    public Firma getFirma()
    {
      return FirmaDAO.get(this.idFirma);
    }
}
