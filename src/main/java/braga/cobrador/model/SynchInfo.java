/*
 * Plain counter pairs of a maximum and a current value for each synchronized data kind, such as
 * clients, leasings and loans; nothing here keeps current within max.
 */
package braga.cobrador.model;

public class SynchInfo {
    public int klientMax;
    public int klientCurrent;
    public int serviceMax;
    public int serviceCurrent;
    public int leasingMax;
    public int leasingCurrent;

    public int wierzytelnoscMax;
    public int wierzytelnoscCurrent;


    public int lombardMax;
    public int lombardCurrent;
    public int conciergeMax;
    public int conciergeCurrent;
    public int invoicegMax;
    public int invoiceCurrent;

    public int pozyczkaMax;
    public int pozyczkaCurrent;
}
