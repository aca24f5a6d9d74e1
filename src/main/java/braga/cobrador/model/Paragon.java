/*
 * Field-only record of a Paragon: number, amount, print content, hash, tag, sequence number,
 * client code, contract number and two date strings.
 */
package braga.cobrador.model;

public class Paragon extends BaseModel {
    public String dataWystawienia;
    public String numer;
    public String kwota;
    public String printContent;
    public String hash;
    public String tag;
    public Long numerKolejny;
    public String kodKlienta;
    public String numerUmowy;
    public String data;
}
