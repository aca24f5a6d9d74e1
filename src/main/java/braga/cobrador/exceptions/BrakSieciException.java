/*
 * Checked exception without a message, so callers must catch or declare it.
 */
package braga.cobrador.exceptions;

public class BrakSieciException extends Exception {

    public BrakSieciException() {
        super();
    }
}
