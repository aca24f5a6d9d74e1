package braga.cobrador.utils;

/**
 * One row of an icon spinner: the object behind the row and the drawable shown beside its text.
 */
public class SpinnerItemData {

    private final Object obj;
    private final int icon;

    public SpinnerItemData(Object obj, int icon) {
        this.obj = obj;
        this.icon = icon;
    }

    public Object getObj() {
        return obj;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * The row's text is the object's own toString.
     */
    @Override
    public String toString() {
        return String.valueOf(obj);
    }
}
