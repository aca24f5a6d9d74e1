/*
 * Payment for a service by client code, with payment and transfer amounts as text. It resolves the
 * client through KlientDAO on each getKlient call.
 */
package braga.cobrador.model;

import braga.cobrador.dao.KlientDAO;

public class WplataNaUsluge extends BaseModel {
    public String kodKlienta;
    public String idProdukt;
    public String kwotaWplaty;
    public String kwotaPrzekazu;
    public Paragon paragon;
    public AmlInfoType aml;

    public WplataNaUsluge()
    {
        super();
        // Product defaults to the CITYPOST value's string form; callers may overwrite it.
        this.idProdukt = Produkt.CITYPOST.toString();
    }




    public Klient getKlient()
    {
        return KlientDAO.get(this.kodKlienta);
    }



}
