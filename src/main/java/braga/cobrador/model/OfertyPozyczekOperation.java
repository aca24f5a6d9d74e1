/*
 * Field-only holder that carries only a client code.
 */
package braga.cobrador.model;

public class OfertyPozyczekOperation extends BaseModel {
    public String kodKlienta;

}
