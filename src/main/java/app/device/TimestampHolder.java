/*
 * A lazily created shared holder for one long timestamp; getInstance locks on the class, but
 * access to the field does not.
 */
package app.device;

public class TimestampHolder {
    public static TimestampHolder instance;
    
    public long timestamp;
    
    public static TimestampHolder getInstance() {
        synchronized (TimestampHolder.class) {
            if (instance == null) {
                instance = new TimestampHolder();
            }
            return instance;
        }
    }
}
