/*
 * Field-only holder linking the staraPozyczka and nowaPozyczka loans with two Paragon records, a
 * text amount and a flag.
 */
package braga.cobrador.model;

public class Odnowienie extends BaseModel {
    public String kwotaWplatyKosztow;

    public Pozyczka staraPozyczka;
    public Pozyczka nowaPozyczka;

    public Paragon paragonWplaty;
    public Paragon paragonPrzeksiegowania;

    public Boolean splacona;

}
