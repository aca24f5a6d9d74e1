/*
 * Plain valuation record: price, number, item, date as text, and the location.
 */
package braga.cobrador.model;

public class Wycena {

    public String cena;
    public String nrwyceny;
    public String przedmiot;
    public String dataWyceny;
    public GeoLocation geo;
}
