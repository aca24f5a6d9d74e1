/*
 * Field-only holder of a client code and a guidWierzytelnosci string.
 */
package braga.cobrador.model;

public class OfertaDlaWierzytelnociOperation extends BaseModel {
    public String kodKlienta;
    public String guidWierzytelnosci;
}
