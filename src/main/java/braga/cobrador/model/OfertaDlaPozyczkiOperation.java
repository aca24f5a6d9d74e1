/*
 * Field-only holder of a client code and a guidPozyczka string.
 */
package braga.cobrador.model;

public class OfertaDlaPozyczkiOperation extends BaseModel {
    public String kodKlienta;
    public String guidPozyczka;
}
