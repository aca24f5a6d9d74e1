/*
 * Field-only record describing a request by action, HTTP method and params, plus id, version,
 * serial, date and priority.
 */
package braga.cobrador.model;

public class Offline extends BaseModel {
    public Long idOffline;
    public Integer wersja;
    public String serial;
    public String date;
    public String action;
    public String httpMethod;
    public String params;
    public Integer priorytet;
}
