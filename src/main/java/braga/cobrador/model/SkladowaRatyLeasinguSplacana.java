/*
 * Pairs one leasing installment component with a payed flag that the settling installment reads
 * and reset clears.
 */
package braga.cobrador.model;

public class SkladowaRatyLeasinguSplacana extends BaseModel {
    public Boolean payed = false;

    public SkladowaRatyLeasingu skladowa;

    public SkladowaRatyLeasinguSplacana(SkladowaRatyLeasingu sk){
        skladowa = sk;
    }
}
