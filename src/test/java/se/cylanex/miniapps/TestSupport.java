package se.cylanex.miniapps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: a fresh database helper, waiting on background work, the API stand-in. */
final class TestSupport {
    private TestSupport() {
    }

    /** VTDatabase keeps its helper in a static field, which outlives each test's application. */
    static void resetDatabase() throws Exception {
        Field f = VTDatabase.class.getDeclaredField("vtdb");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper, giving background threads real time, until done holds (20 s at most). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on by seconds, in 50 ms steps so that each timer tick runs. */
    static void run(double seconds) {
        for (int ms = 0; ms < seconds * 1000; ms += 50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The API stand-in as a child process; its output lines (one a request) are collected. */
    static final class ApiServer {
        final List<String> log = new CopyOnWriteArrayList<String>();
        private final Process process;

        /** folder: what it serves, stubs/api/www unless given; its keystore.p12 lies beside it. */
        ApiServer(String... folder) throws Exception {
            List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/api/ApiServer.java"));
            command.addAll(Arrays.asList(folder));
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = out.readLine();
            if (!"ready".equals(line))
                throw new IllegalStateException("API stand-in did not start: " + line);
            Thread reader = new Thread(() -> {
                try {
                    for (String l; (l = out.readLine()) != null; )
                        log.add(l);
                } catch (Exception e) {
                    // the server stopped
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void stop() throws InterruptedException {
            process.destroy();
            process.waitFor();
        }
    }
}
