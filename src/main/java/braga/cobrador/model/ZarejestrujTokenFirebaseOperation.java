/*
 * Carries a single token string and adds no behaviour.
 */
package braga.cobrador.model;

public class ZarejestrujTokenFirebaseOperation extends BaseModel {

	public String token;


}
