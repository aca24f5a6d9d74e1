/*
 * Same shape as the leasing closing holder, but for a company loan: the loan, a date string, the
 * amount, a receipt and AML data.
 */
package braga.cobrador.model.ops;

import braga.cobrador.model.AmlInfoType;
import braga.cobrador.model.BaseModel;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.PozyczkaFirmowa;

public class ClosePozyczkaFirmowaOperacja extends BaseModel {

    public PozyczkaFirmowa pozyczkaFirmowa;
    public String dataOperacji;
    public Double kwota;
    public Paragon paragon;
    public AmlInfoType aml;
}
