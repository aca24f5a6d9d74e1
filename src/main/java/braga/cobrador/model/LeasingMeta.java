/*
 * Lease meta values filled by Leasing.getMeta; the initial defaults remain for any fields it fails
 * to read.
 */
package braga.cobrador.model;

public class LeasingMeta {
	public String aneksPrzedluzenieOkres = "";
	public Double aneksSumaKosztow = 0D;
	public Boolean mozliwoscAneksowania = false;
	public String dataOstatniejRaty;
	
	public LeasingMeta() {
	}
}
