/*
 * Account with a balance starting at zero; getFirma fetches its company through FirmaDAO.
 */
package braga.cobrador.model;

import braga.cobrador.dao.FirmaDAO;

public class Konto extends BaseModel {
	public String idFirma;
	public String idRodzajKonta;
	public Double saldo = 0d;

	public Firma getFirma() {
		return FirmaDAO.get(idFirma);
	}
}
