package braga.cobrador.model;

public class AmlInfoType {

    /**
     * The only rodzaj value this class defines as a constant.
     */
    public static final String RODZAJ_WPLATA = "WPLATA";

    public String rodzaj;
    public String tresc;
    public String dataOperacji;
}
