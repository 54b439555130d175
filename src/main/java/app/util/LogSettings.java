/*
 * Offers a static setEnabled switch whose body changes no state.
 */
package app.util;

public class LogSettings {
    public static void setEnabled(boolean enabled) {
    }
}
