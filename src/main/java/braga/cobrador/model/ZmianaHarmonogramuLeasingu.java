/*
 * Groups an annex document, a leasing and a flag that defaults to false.
 */
package braga.cobrador.model;

public class ZmianaHarmonogramuLeasingu {
    public Paragon aneks;
    public Boolean zmienHarmonogram = false;

    public Leasing leasing;

}
