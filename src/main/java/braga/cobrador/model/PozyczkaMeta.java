/*
 * Plain holder of loan metadata; harmonogram change defaults to false and both instalment strings
 * to "".
 */
package braga.cobrador.model;

/**
 * Obekt do transowania danych w postaci meta
 * 
 */
public class PozyczkaMeta {

    public Double kwotaZamkniecia;
    public Double kwotaSplatyNaDzis;

    public Integer[] idFirmaDopuszczalnaDoOdnowienia;
    public Boolean mozliwaZmianaHarmonogramu = false;

    public String rataStandard = "";
    public String rataLight    = "";

    public String opis;
}
