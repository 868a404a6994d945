// Replacement for the object storage client's federation token (see g.a.f.a.a.c_2).
package g.a.f.a.a.f.e;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class e_2 {
    public final String accessKeyId;
    public final String accessKeySecret;
    public final String securityToken;
    /** Expiry in milliseconds since the epoch; 0 when the text could not be read. */
    public final long expiration;

    /** expiration is an ISO-8601 UTC time such as 2024-01-02T03:04:05Z. */
    public e_2(String accessKeyId, String accessKeySecret, String securityToken, String expiration) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        long time = 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            time = format.parse(expiration).getTime();
        } catch (Exception ignored) {
        }
        this.expiration = time;
    }

    /** Still usable for at least another minute. */
    public boolean isValid() {
        return expiration - System.currentTimeMillis() > 60_000L;
    }
}
