/*
 * Telemetry record: a device id, the time it was added as text, and its content.
 */
package braga.cobrador.model;

public class Telemetria extends BaseModel {
    public long idMobiDevice;
    public String dataDodania;
    public String zawartosc;
}
