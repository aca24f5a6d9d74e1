/*
 * Plain holder for a payment: the product it targets, the client, the receipt, invoice and annex
 * documents, and AML details. The flags start false and the instalment ids start null.
 */
package braga.cobrador.model;

/**
 * Klasa ta reprezentuje operacje ktore odnosza sie do:
 * Pozyczek, Leasingow, Uslug
 */
public class Wplata extends BaseModel {

    public Pozyczka pozyczka;
    public Wierzytelnosc wierzytelnosc;
    public Leasing leasing;
    public PozyczkaFirmowa pozyczkaFirmowa;
    public Usluga usluga;


    public Klient klient;
    public Lombardowa lombardowa;
    public Paragon paragon;
    public Abonament abonament;
    /**
     * The invoice and the annex share the Paragon type with the receipt.
     */
    public Paragon faktura;
    public AmlInfoType aml;
    public Paragon aneks;

    public String kwotaWplaty;
    public Boolean splacona = false;
    public Boolean odroczenie = false;
    public Integer idRataLeasingu = null;
    public Integer idRataPozyczkiFirmowej = null;
    public Boolean zmienHarmonogram = false;
}
