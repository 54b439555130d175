/*
 * Constant integer identifiers for card view style resources, read as static fields.
 */
package androidx.cardview;

public final class R$style {
    public static final int Base_CardView = 2131820557;
    public static final int CardView = 2131820761;
    public static final int CardView_Dark = 2131820762;
    public static final int CardView_Light = 2131820763;

    /**
     * Private constructor keeps the class from being instantiated.
     */
    private R$style() {
    }
}
