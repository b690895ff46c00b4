/*
 * Checks HttpBackoff's rules. Success codes, 401 and 404 reset the failure count. 429 and 5xx
 * codes wait an exponentially growing time with jitter, up to a cap. Any other code waits a fixed
 * long time.
 */
package app.net.backoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HttpBackoffTest {
    @Test
    public void successUnauthorizedAndNotFoundClearFailures() {
        HttpBackoff backoff = new HttpBackoff();
        assertTrue(backoff.canAttempt());
        // Each code follows a 400 that blocks attempts, so the code is shown to reset the failure
        // count, not merely to leave it alone.
        for (int code : new int[]{200, 299, 401, 404}) {
            backoff.onResponse(400);
            assertFalse(backoff.canAttempt());
            backoff.onResponse(code);
            assertEquals(0, backoff.failureCount);
            assertTrue(backoff.canAttempt());
        }
    }

    @Test
    public void tooManyRequestsAndServerErrorsBackOffExponentiallyUpToTheCap() {
        HttpBackoff backoff = new HttpBackoff();
        for (int n = 1; n <= 25; n++) {
            long before = System.currentTimeMillis();
            // Even n sends 429 and odd n sends 501, 503 and so on up to 525, so both kinds raise
            // the count once per round.
            backoff.onResponse(n % 2 == 0 ? 429 : 500 + n);
            long after = System.currentTimeMillis();
            // 2^n seconds plus under a second of jitter, capped.
            assertTrue(backoff.nextAttemptTime - before >= Math.min(1000L << n, HttpBackoff.MAX_BACKOFF_MILLIS));
            assertTrue(backoff.nextAttemptTime - after <= Math.min((1000L << n) + 999, HttpBackoff.MAX_BACKOFF_MILLIS));
        }
    }

    @Test
    public void otherFailuresWaitTheLongBackoff() {
        // 300, 400 and 600 fall outside the resetting codes, 429 and the 5xx range.
        for (int code : new int[]{300, 400, 600}) {
            HttpBackoff backoff = new HttpBackoff();
            long before = System.currentTimeMillis();
            backoff.onResponse(code);
            long after = System.currentTimeMillis();
            assertTrue(backoff.nextAttemptTime - before >= HttpBackoff.LONG_BACKOFF_MILLIS);
            // Both bounds are the same constant, so the long wait carries no jitter.
            assertTrue(backoff.nextAttemptTime - after <= HttpBackoff.LONG_BACKOFF_MILLIS);
            assertFalse(backoff.canAttempt());
        }
    }
}
