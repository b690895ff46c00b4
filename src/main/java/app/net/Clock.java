/*
 * A singleton that wraps System.currentTimeMillis and is reached through getInstance.
 */
package app.net;

/** The system clock. */
public class Clock {
    private static final Clock INSTANCE = new Clock();

    public static Clock getInstance() {
        return INSTANCE;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
