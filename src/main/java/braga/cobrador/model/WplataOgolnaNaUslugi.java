/*
 * General service payment for a client and company: an amount, an operation date, leasing schedule
 * changes, the receipt and AML details.
 */
package braga.cobrador.model;

import java.util.ArrayList;

public class WplataOgolnaNaUslugi extends BaseModel {

    public Klient klient;
    public Firma firma;
    public Paragon paragon;
    public Double kwota;
    public String dataOperacji;
    public ArrayList<ZmianaHarmonogramuLeasingu> zmienHarmonogram;
    public AmlInfoType aml;
}
