/*
 * Request payload with a client code, a new email and mobile number, and nullable boolean flags.
 */
package braga.cobrador.model;

public class UpdateClientsContactsRequest extends BaseModel {
    public String kodKlienta;
    public String email;
    public String mobile;
    public Boolean odmowaAktualizacjiEmail;
    public Boolean odmowaAktualizacjiMobile;
    public Boolean polityk;
    public Boolean czlonekRodziny;
    public Boolean wspolpracownik;
}
