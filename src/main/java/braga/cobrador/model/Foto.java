/*
 * Photo data as plain strings: file name, content and camera settings.
 */
package braga.cobrador.model;

public class Foto {
    public String nazwaPliku;
    public String zdjecieBin;
    public String ustawieniaAparatu;
}
