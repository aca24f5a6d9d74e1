/*
 * Public-field holder for closing a leasing: the leasing, the operation date as text, the amount,
 * a receipt and AML data.
 */
package braga.cobrador.model.ops;

import braga.cobrador.model.AmlInfoType;
import braga.cobrador.model.BaseModel;
import braga.cobrador.model.Leasing;
import braga.cobrador.model.Paragon;

public class CloseLeasingOperacja extends BaseModel {

    public Leasing leasing;
    public String dataOperacji;
    public Double kwota;
    public Paragon paragon;
    public AmlInfoType aml;
}
