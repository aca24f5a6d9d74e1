package braga.cobrador.comm;

/**
 * Obiekt API opisujący zapytanie HTTP
 */
public class Request {
    public String httpMethod;
    public String apiUrl;
    /**
     * Empty by default so length checks never meet null. An empty body means nothing is written to
     * the connection.
     */
    public String body = "";
}
