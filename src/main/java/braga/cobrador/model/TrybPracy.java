/*
 * Polish labels for the two work modes: on duty and private.
 */
package braga.cobrador.model;

public class TrybPracy {
    public final static String ON_DUTY = "Służbowy";
    public final static String PRIVATE = "Prywatny";
}
