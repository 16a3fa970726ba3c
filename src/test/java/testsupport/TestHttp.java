/*
 * A JUnit rule runs one MockWebServer per test, and static helpers let Robolectric tests wait for
 * its replies. before() installs a dispatcher that reads routes on every request, so routes put
 * after the server starts take effect at once, whether in @Before methods or in a test. after()
 * shuts the server down. settle and awaitMain pump the Robolectric main looper between short real
 * sleeps, giving background threads time to post their results.
 */
package testsupport;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's servers, as MockWebServer on the port that the build's system properties name: each
 * request gets the response of the first path prefix in routes that matches it, else 404.
 */
public final class TestHttp extends ExternalResource {
    public final MockWebServer server = new MockWebServer();
    public final Map<String, MockResponse> routes = new LinkedHashMap<>();

    @Override
    protected void before() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Keys are plain prefixes tried in insertion order: a route for /wallpapers/ put
                // first would also answer /wallpapers/standard.json.
                for (Map.Entry<String, MockResponse> route : routes.entrySet()) {
                    if (request.getPath().startsWith(route.getKey())) return route.getValue();
                }
                // Unrouted paths, such as an image nobody registered, get a 404 with an empty
                // body.
                return new MockResponse().setResponseCode(404);
            }
        });
        // The test.port system property must be set: without it, Integer.getInteger gives null,
        // and unboxing that for start throws NullPointerException.
        server.start(Integer.getInteger("test.port"));
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (IOException e) {
            // after() cannot throw checked exceptions, so a failed shutdown fails the test as an
            // unchecked one.
            throw new UncheckedIOException(e);
        }
    }

    public static MockResponse json(String body) {
        // Lets JSON be written inside Java strings with single quotes, at the cost that a body can
        // never hold a literal apostrophe.
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.replace('\'', '"'));
    }

    // Runs the main looper for a moment, so that replies already on their way are handled.
    public static void settle() {
        // Thirty turns of idle plus a 10 ms sleep, about 300 ms of real time; idle runs only what
        // is already due and does not move the looper clock.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most about ten seconds; the clock moves
     * on 10 ms a turn, so that delayed messages of background loopers (Picasso's) come due.
     */
    public static void awaitMain(BooleanSupplier condition) {
        // At most 1000 turns, each adding 10 ms of looper time and 10 ms of sleep, so about ten
        // seconds of either. The condition is checked after each idleFor, so a condition that
        // already holds costs a single turn.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            sleep();
        }
        fail("timed out waiting on the main looper");
    }
}
