/*
 * Location fix with coordinates, time, network and speed, all strings.
 */
package braga.cobrador.model;

public class GeoLocation extends BaseModel{
    public String latitude;
    public String longtitude;
    public String time;
    public String network;
    public String speed;
}
