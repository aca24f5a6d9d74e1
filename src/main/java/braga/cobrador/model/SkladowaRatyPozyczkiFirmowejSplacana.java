/*
 * Wraps one company-loan installment component with the payed flag that the settling installment
 * sums and clears.
 */
package braga.cobrador.model;

public class SkladowaRatyPozyczkiFirmowejSplacana extends BaseModel {
    public Boolean payed = false;

    public SkladowaRatyPozyczkiFirmowej skladowa;

    public SkladowaRatyPozyczkiFirmowejSplacana(SkladowaRatyPozyczkiFirmowej sk){
        skladowa = sk;
    }
}
