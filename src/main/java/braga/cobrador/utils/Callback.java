package braga.cobrador.utils;

/**
 * Run by the asynchronous spinner builders in ClientArtefacts once a response has been added to
 * the list.
 */
public interface Callback {
    void run();
}
