/*
 * Payout for a loan, leasing, company loan or pawn loan, with the receipt, AML details, amount
 * text and MIP transaction number.
 */
package braga.cobrador.model;

public class Wyplata extends BaseModel {

    public Pozyczka pozyczka;
    public Leasing leasing;
    public PozyczkaFirmowa pozyczkaFirmowa;

    public Lombardowa lombardowa;
    public Paragon paragon;
    public AmlInfoType aml;
    public String kwotaWyplaty;
    public String numerTransakcjiMip;
}
