/*
 * Printable document record linked to a client by kodKlienta, with optional photo, leasing, loan
 * and receivable references.
 */
package braga.cobrador.model;

import braga.cobrador.dao.KlientDAO;

public class Prewentka extends BaseModel {

    public String number;
    public String kodKlienta;
    public String hash;
    public String sequenceNumber;
    public String printContent;
    public String tag;
    public String numerUmowy;

    public Foto     foto;
    public Leasing  leasing;
    public Pozyczka pozyczka;
    public Wierzytelnosc wierzytelnosc;

    public String dataWystawienia;

    public Klient getKlient() {
        // kodKlienta must be non-null; an empty code throws RuntimeException instead of querying
        // KlientDAO.
        if (this.kodKlienta.equals("")) {
            throw new RuntimeException();
        }
        return KlientDAO.get(this.kodKlienta);
    }

}
