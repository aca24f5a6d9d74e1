/*
 * Plain instalment record with amounts, payment progress and due date.
 */
package braga.cobrador.model;

import java.util.Date;

public class Rata extends BaseModel {

    public Integer idRata;
    public String wersja;
    public Float kwota;
    public Float splacono;
    public Date oczekiwanaDataSplaty;

}
