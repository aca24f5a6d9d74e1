/*
 * Field-only holder of a Pozyczka, an amount kept as text, two Paragon records and a flag.
 */
package braga.cobrador.model;

public class OdnowieniePozyczkiOperation extends BaseModel {
    public String kwotaWplaty;

    public Pozyczka pozyczka;

    public Paragon paragonWplaty;
    public Paragon paragonPrzeksiegowania;

    public Boolean splacona;
}
