/*
 * Unchecked exception with a message; Faktura.toString catches it and shows it.
 */
package braga.cobrador.exceptions;

public class BrakDanychException extends RuntimeException {

    public BrakDanychException(String message) {
        super(message);
    }
}
