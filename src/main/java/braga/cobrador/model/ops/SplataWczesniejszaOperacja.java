/*
 * Public-field holder for an early repayment that ties a client, loan and claim to the paid
 * amount, its receipt and AML data, with no behaviour beyond BaseModel.
 */
package braga.cobrador.model.ops;

import braga.cobrador.model.AmlInfoType;
import braga.cobrador.model.BaseModel;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Paragon;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.Wierzytelnosc;

public class SplataWczesniejszaOperacja extends BaseModel {
    public Klient klient;
    public Pozyczka pozyczka;
    public Wierzytelnosc wierzytelnosc;
    public Paragon paragon;
    public Double kwotaWplaty;
    public AmlInfoType aml;
}
