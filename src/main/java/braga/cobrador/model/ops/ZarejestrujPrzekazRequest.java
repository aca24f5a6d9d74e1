/*
 * Extends the cash transfer type with an object id, a category id, and the sending and receiving
 * branches.
 */
package braga.cobrador.model.ops;

import braga.cobrador.model.OddzialType;
import braga.cobrador.model.PrzekazGotowkowyType;

import java.math.BigInteger;

public class ZarejestrujPrzekazRequest extends PrzekazGotowkowyType {

    public BigInteger idObiekt;
    public Integer idKategoria;
    public OddzialType oddzialNadawczy;
    public OddzialType oddzialOddawczy;

}
