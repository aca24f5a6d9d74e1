/*
 * Plain field holder for a leasing item's description and condition flags, with the id null until
 * set.
 */
package braga.cobrador.model;

public class PrzedmiotLeasingu {

    public Integer   idPrzedmiotLeasingu = null;
    public String    desc;
    public String    opis;
    public String    numerSeryjny;
    public String    model;
    public String    rokProdukcji;
    public String    kolor;
    public Boolean   isNowy;
    public Boolean   isKompletny;
    public Boolean   isSprawny;
    public Boolean   isPosiadaInstrukcje;
    public Boolean   isKarteGwarancyjna;
    public String    uwagi;
    
}
