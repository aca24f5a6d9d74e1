/*
 * Polish labels for delivery modes: branch pickup, agent delivery, bank account.
 */
package braga.cobrador.model;

public class TrybDorecznia {
    public final static String ODDZIAL = "Odbiór w oddziale";
    public final static String AGENT = "Doręczenie do klienta";
    public final static String KONTO_BANKOWE = "Doręczenie na konto";

}
