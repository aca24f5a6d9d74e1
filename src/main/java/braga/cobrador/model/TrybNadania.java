/*
 * Polish labels for sending modes: cash at branch, cash at client, electronic.
 */
package braga.cobrador.model;

public class TrybNadania {
    public final static String ODDZIAL = "Nadanie gotówki w oddziale";
    public final static String AGENT = "Nadanie gotówki u klienta";
    public final static String EPAY = "Płatność elektroniczna";
}
