/*
 * Plain data for a leasing annex: AneksLeasinguOdnowienie reads its leasing and kwotaWplaty, and
 * the rest are receipts and AML data.
 */
package braga.cobrador.model.ops;

import braga.cobrador.model.AmlInfoType;
import braga.cobrador.model.BaseModel;
import braga.cobrador.model.Leasing;
import braga.cobrador.model.Paragon;

public class AnekeUmowyLeasinguOperacja extends BaseModel {
    public Leasing leasing;
    public Double kwotaWplaty;
    public AmlInfoType aml;
    public Paragon paragonWplaty;
    public Paragon aneksDocument;

}
