/*
 * Drives the app's start against a local server whose request log each test checks. The cases are:
 * a first sync of the stretch exercise index with every thumb and video downloaded, a second start
 * answered 304 with nothing fetched, external storage chosen when it is mounted, a truncated index
 * with a missing video, and external storage that was chosen but is gone. One server is shared by
 * the class, and the database is reset before each test.
 */
package se.cylanex.miniapps;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import se.cylanex.stretch.MainActivity;

/** Exercise index and media downloads against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static TestSupport.ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestSupport.ApiServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void freshDatabase() throws Exception {
        TestSupport.resetDatabase();
        // Clearing the log lets each test count only its own requests.
        server.log.clear();
    }

    /** Starts the app and runs it until the downloads are done or the index request is answered. */
    private MainActivity startAndWait() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A 304 for the index also ends the wait, because a start with nothing new leaves the
        // status text unchanged.
        TestSupport.idleUntil(() -> status(a).matches("All exercises downloaded|External.*")
                || server.log.contains("304 /index.json?exfilter=stretch"));
        return a;
    }

    private static String status(MainActivity a) {
        return ((TextView) a.findViewById(R.id.downloadStatus)).getText().toString();
    }

    @Test
    public void firstRunSyncsTheIndexAndDownloadsAllMediaSecondRunIsNotModified() throws Exception {
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        started.recreate(); // turned while the index loads: the retained fragment's downloads carry on
        final MainActivity a = started.get();
        TestSupport.idleUntil(() -> status(a).equals("All exercises downloaded"));
        assertEquals("All exercises downloaded", status(a));
        // No credentials are given for a request from other.example.
        assertNull(Authenticator.requestPasswordAuthentication("other.example", null, 443, "https", "api", "basic", null, RequestorType.SERVER));
        VTDatabase db = VTDatabase.getHelper(a);
        assertEquals(1, db.getExercise("st06").getCount());
        assertEquals(1, db.getExercise("st07").getCount());
        assertEquals(0, db.getExercise("kb01").getCount());
        assertEquals(0, db.getExercise("ko01").getCount());
        // Five seeded exercises plus st06 and st07 make 7, and all of them are downloaded. kb01
        // and ko01 are not stored.
        assertEquals(7, db.getAllExercises().getCount());
        assertEquals(7, db.getExercises().getCount());
        assertEquals(1, db.getExercisesForMuscle(VTApplication.muscleNames.indexOf("calves")).getCount());
        Cursor c = db.getAllExercises();
        while (c.moveToNext()) {
            // Without the external choice, every file lands in the app's internal files directory.
            assertTrue(a.getFileStreamPath(c.getString(c.getColumnIndex("thumb"))).length() > 0);
            assertTrue(a.getFileStreamPath(c.getString(c.getColumnIndex("video"))).length() > 0);
        }
        assertTrue(server.log.contains("200 /index.json?exfilter=stretch"));
        // One index request plus a thumb and a video for each of the seven exercises: 1 + 7 × 2 =
        // 15.
        assertEquals(15, server.log.size());

        server.log.clear();
        a.finish();
        MainActivity again = startAndWait();
        // Gives background work time to make any further request before the log is checked.
        Thread.sleep(1000);
        TestSupport.idleUntil(() -> true);
        assertEquals("[304 /index.json?exfilter=stretch]", server.log.toString());
        // With the index unchanged no download runs, so the status text stays empty.
        assertEquals("", status(again));
        assertEquals(7, db.getExercises().getCount());
    }

    @Test
    public void nothingDownloadedYetGoesToWritableExternalStorage() throws Exception {
        // Mounted external storage with nothing downloaded yet makes the app choose external
        // storage and store that choice.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity a = startAndWait();
        assertEquals("All exercises downloaded", status(a));
        assertTrue(a.getSharedPreferences("vtPreferences", 0).getBoolean("useExternal", false));
        assertTrue(new File(a.getExternalFilesDir(null), "cat-cow.mp4").length() > 0);
        assertFalse(a.getFileStreamPath("cat-cow.mp4").exists());
    }

    @Test
    public void aBrokenIndexIsNotKeptAndAMissingVideoIsNotMarkedDownloaded() throws Exception {
        Path copy = Files.createTempDirectory("api");
        // Copies the server's files except chest-opener.mp4, then cuts index.json off after an
        // unclosed JSON array.
        Files.copy(Paths.get("stubs/api/keystore.p12"), copy.resolve("keystore.p12"));
        Path media = Files.createDirectories(copy.resolve("www/media"));
        for (File f : new File("stubs/api/www/media").listFiles())
            if (!f.getName().equals("chest-opener.mp4"))
                Files.copy(f.toPath(), media.resolve(f.getName()));
        Files.write(copy.resolve("www/index.json"), "{\"exercises\": [".getBytes());
        server.stop();
        // Restarted on the copy. The finally block puts the usual server back for the other tests.
        server = new TestSupport.ApiServer(copy.resolve("www").toString());
        try {
            MainActivity a = startAndWait();
            assertTrue(server.log.contains("200 /index.json?exfilter=stretch"));
            // The truncated index is not kept as a file.
            assertFalse(a.getFileStreamPath("index_remote.json").exists());
            assertFalse(a.getFileStreamPath("chest-opener.mp4").exists());
            // Four of the five seeded exercises are marked downloaded; chest-opener, whose video
            // is missing, is not.
            assertEquals(4, VTDatabase.getHelper(a).getExercises().getCount());
        } finally {
            server.stop();
            server = new TestSupport.ApiServer();
        }
    }

    @Test
    public void externalStorageChosenButRemovedDownloadsNothing() throws Exception {
        // The external choice is stored before start, while external storage has not been set as
        // mounted.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("vtPreferences", 0).edit().putBoolean("useExternal", true).commit();
        MainActivity a = startAndWait();
        assertEquals("External storage is unavailable: insert or mount it to get the exercises", status(a));
        // Only the index request reaches the server, and no media is fetched.
        assertEquals(1, server.log.size());
    }
}
