package app.net.backoff;

import app.net.Clock;

import java.util.concurrent.TimeUnit;

/** Logic for performing exponential HTTP backoffs after failures. */
public class HttpBackoff {

    // Short max backoff, used for failures that are worth retrying soon.
    public static final long MAX_BACKOFF_MILLIS = TimeUnit.MINUTES.toMillis(30);

    // Long max backoffs -- the SDK will retry once per day.
    public static final long LONG_BACKOFF_MILLIS = TimeUnit.HOURS.toMillis(24);

    public final Clock clock = Clock.getInstance();

    public long nextAttemptTime;
    public int failureCount;

    public synchronized boolean canAttempt() {
        return (failureCount == 0 || clock.currentTimeMillis() > nextAttemptTime);
    }

    public synchronized void onResponse(int httpResponseCode) {
        if (shouldClearFailures(httpResponseCode)) {
            synchronized (this) {
                failureCount = 0;
            }
            return;
        }

        failureCount++;
        long backoffMillis;

        synchronized (this) {
            if (!shouldBackoff(httpResponseCode)) {
                backoffMillis = LONG_BACKOFF_MILLIS;
            } else {
                // Exponential delay in seconds plus up to one second of random jitter
                backoffMillis =
                        (long)
                                Math.min(
                                        Math.pow(2, failureCount) * 1000
                                                + (long) (Math.random() * 1000.0),
                                        MAX_BACKOFF_MILLIS);
            }
        }

        synchronized (this) {
            this.nextAttemptTime = clock.currentTimeMillis() + backoffMillis;
        }
    }

    /**
     * Success (HTTP 2xx), Unauthorized (HTTP 401) and Not found (HTTP 404) should clear the
     * failure count.
     *
     * @param httpResponseCode HTTP response code was received from the server.
     * @return true if failure count should be considered cleared.
     */
    private static boolean shouldClearFailures(int httpResponseCode) {
        return (httpResponseCode >= 200 && httpResponseCode < 300)
                || httpResponseCode == 401
                || httpResponseCode == 404;
    }

    /**
     * Request should be backed off if HTTP response code is in 5xx range or it is equals to 429.
     *
     * @param httpResponseCode HTTP response code was received from the server.
     * @return true if the request should be backed off exponentially.
     */
    private static boolean shouldBackoff(int httpResponseCode) {
        return httpResponseCode == 429 || (httpResponseCode >= 500 && httpResponseCode < 600);
    }
}
