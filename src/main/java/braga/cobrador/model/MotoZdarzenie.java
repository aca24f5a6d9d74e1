/*
 * Event record with a date, a meter reading kept as a string, and a kind field, alongside four
 * string constants for that kind.
 */
package braga.cobrador.model;

public class MotoZdarzenie extends BaseModel {
    public static final String RODZAJ_ZDARZENIA_ROZPCZECIE_DNIA = "ROZPCZECIE_DNIA";
    public static final String RODZAJ_ZDARZENIA_ZAKONCZNIE_DNIA = "ZAKONCZNIE_DNIA";
    public static final String RODZAJ_ZDARZENIA_TRYB_SLUZBOWY = "TRYB_SLUZBOWY";
    public static final String RODZAJ_ZDARZENIA_TRYB_PRYWATNY = "TRYB_PRYWATNY";
    public String dataZdarzenia;
    public String rodzajZdarzenia;
    public String stanLicznika;
    
}
