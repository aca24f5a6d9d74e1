/*
 * Pairs a client with a photo as one model object.
 */
package braga.cobrador.model;

public class DaneTeleAdresowe extends BaseModel {
    public Klient klient;
    public Foto foto;
}
