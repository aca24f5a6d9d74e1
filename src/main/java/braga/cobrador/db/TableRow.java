/*
 * Abstract base requiring subclasses to return a named column's value as text.
 */
package braga.cobrador.db;

abstract public class TableRow {

    public abstract String getColumnValue(String column);
}
