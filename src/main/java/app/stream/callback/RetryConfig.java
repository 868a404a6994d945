package app.stream.callback;

public class RetryConfig {
    /**
     * Defaults to 4 retries, and tag starts as null.
     */
    public int maxRetries = 4;
    public String tag;
}
