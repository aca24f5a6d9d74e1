/*
 * Holder for values parsed from a debt's meta JSON. Absent keys leave false or 0, except for
 * kwotaKapitaluWymaganegoPozyczki and the company id array, which stay null.
 */
package braga.cobrador.model;

public class WierzytelnoscMeta {
    public Boolean mozliwaZmianaHarmonogramu = false;
    public Double kwotaKapitaluBazowego = 0d;
    public Double kwotaKapitaluWymaganegoPozyczki;
    public Double kwotaKapitaluWymaganego = 0d;
    public Double zaplacono = 0d;
    public Double p90KapitalNowejPozyczki = 0d;
    public Double kwotaZamkniecia = 0d;
    protected Integer[] idFirmaDopuszczalnaDoOdnowienia;
}
