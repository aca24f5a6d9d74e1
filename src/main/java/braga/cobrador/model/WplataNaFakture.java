/*
 * Payment toward one invoice: the amount as text, the resulting receipt and the AML details.
 */
package braga.cobrador.model;

public class WplataNaFakture extends BaseModel {
    public Faktura faktura;

    public String kwotaWplaty;

    public Paragon paragon;

    public AmlInfoType aml;

}
