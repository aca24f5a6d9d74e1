/*
 * Plain holder of the firm, new contract number, loan and receivable for preparing a loan offer.
 */
package braga.cobrador.model;

public class PrzygotowanieOfertyPozyczkiOperation extends BaseModel {

    public Firma firma;
    public String numerUmowyNowePozyczki;

    public Pozyczka pozyczka;
    public Wierzytelnosc wierzytelnosc;
}
