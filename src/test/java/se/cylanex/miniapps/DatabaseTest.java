/*
 * Runs VTDatabase against a database reset before each test. The first test builds a user program
 * with workouts and ordered exercises, then deletes it down to its links and checks the analytics
 * events those calls log. The second lists downloaded exercises by muscle. The last two open
 * database files left by an older or a newer schema. The helpers read one column of a cursor as
 * strings, count the rows of raw SQL and find an exercise's _id by its ex_id.
 */
package se.cylanex.miniapps;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** VTDatabase's public calls, and opening databases of other versions. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Resets the database so that each test starts from the same state, whatever earlier tests
        // did.
        TestSupport.resetDatabase();
        context = RuntimeEnvironment.getApplication();
    }

    private static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<String>();
        // Values come in cursor order. The cursor is closed afterwards, so each call needs a fresh
        // query.
        while (c.moveToNext())
            values.add(c.getString(c.getColumnIndex(name)));
        c.close();
        return values;
    }

    private static int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private long exercise(VTDatabase db, String exId) {
        Cursor c = db.getExercise(exId);
        // Expects the ex_id to exist. For an unknown one the cursor is empty and getLong throws.
        c.moveToFirst();
        return c.getLong(c.getColumnIndex("_id"));
    }

    @Test
    public void userProgramsWorkoutsAndTheirExercises() {
        VTDatabase db = VTDatabase.getHelper(context);
        // Drops log lines from setup, so the event check below sees only the calls in this test.
        ShadowLog.clear();
        long p = db.addProgram("Evening", true);
        long w = db.addWorkout("Wind down", p);
        long other = db.addWorkout("Other", p);
        db.addExercisesToWorkout(w, new Long[]{ exercise(db, "st01"), exercise(db, "st03"), exercise(db, "st05") });
        db.addExercisesToWorkout(other, new Long[]{ exercise(db, "st02") });
        assertEquals("[Neck side stretch, Chest opener, Hip flexor stretch]", column(db.getExercisesForWorkout(w), "name").toString());
        // The two workouts have three and one exercises, and the joined cursor has one row per
        // link: 3 + 1 = 4.
        assertEquals(4, db.getWorkoutsAndExercisesForProgram((int) p).getCount());

        // Reordering and deleting take these link ids (rows of workouts_exercises), not exercise
        // ids.
        List<String> links = column(db.getExercisesForWorkout(w), "_id");
        // The new order is the third link, then the first, then the second.
        db.updateSortOrderForWorkout(w, new long[]{ Long.parseLong(links.get(2)), Long.parseLong(links.get(0)), Long.parseLong(links.get(1)) });
        assertEquals("[Hip flexor stretch, Neck side stretch, Chest opener]", column(db.getExercisesForWorkout(w), "name").toString());
        db.deleteWorkoutsExercise(Long.parseLong(links.get(0)));
        assertEquals("[Hip flexor stretch, Chest opener]", column(db.getExercisesForWorkout(w), "name").toString());
        // An added exercise goes after the ones already in the workout.
        db.addExercisesToWorkout(w, new Long[]{ exercise(db, "st04") });
        assertEquals("[Hip flexor stretch, Chest opener, Hamstring stretch]", column(db.getExercisesForWorkout(w), "name").toString());

        db.deleteWorkout(other);
        assertEquals("[Wind down]", column(db.getWorkoutsForProgram((int) p), "name").toString());
        // Deleting a workout also removes its exercise links.
        assertEquals(0, db.getExercisesForWorkout(other).getCount());
        db.deleteProgram(p);
        SQLiteDatabase sql = db.getReadableDatabase();
        assertEquals(0, count(sql, "SELECT * FROM programs WHERE name = 'Evening'"));
        assertEquals(0, count(sql, "SELECT * FROM workouts WHERE program_id = " + p));
        // Deleting the program removes its workouts and their links too.
        assertEquals(0, count(sql, "SELECT * FROM workouts_exercises WHERE workout_id IN (" + w + "," + other + ")"));

        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV3"))
            events.add(item.msg.replaceAll(".*&ea=(\\w+).*", "$1"));
        assertEquals("[didCreateProgram, didCreateWorkout, didCreateWorkout, didInsertExerciseIntoWorkout, didInsertExerciseIntoWorkout, "
                + "didInsertExerciseIntoWorkout, didInsertExerciseIntoWorkout, didInsertExerciseIntoWorkout]", events.toString());
        // The program's name is sent as the label of the first event.
        assertTrue(ShadowLog.getLogsForTag("GAV3").get(0).msg.contains("&el=Evening"));
    }

    @Test
    public void exercisesByMuscleAreTheDownloadedOnes() {
        VTDatabase db = VTDatabase.getHelper(context);
        // Muscle ids are positions in the list, so indexOf gives the id.
        long shoulders = VTApplication.muscleNames.indexOf("shoulders");
        // Only exercises marked as downloaded are listed, and none is on a fresh database.
        assertEquals(0, db.getExercisesForMuscle(shoulders).getCount());
        // Exercises are marked by their video file name.
        db.updateExerciseDownloaded("overhead-arm-stretch.mp4", true);
        db.updateExerciseDownloaded("neck-side-stretch.mp4", true);
        db.updateExerciseDownloaded("chest-opener.mp4", true);
        // Of the three downloaded exercises, two work the shoulders.
        assertEquals("[Neck side stretch, Overhead arm stretch]", column(db.getExercisesForMuscle(shoulders), "name").toString());
        // Muscle id 0 lists all three downloaded exercises.
        assertEquals(3, db.getExercisesForMuscle(0).getCount());
    }

    /** A database file where VTDatabase keeps its own, made before the app opens it. */
    private SQLiteDatabase existingDatabase() {
        // This is the same file that getHelper opens, so the helper finds these tables on its
        // first open.
        File file = context.getDatabasePath("vt.db");
        file.getParentFile().mkdirs();
        return SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    @Test
    public void version1DatabaseIsUpgradedKeepingItsRows() {
        SQLiteDatabase old = existingDatabase();
        // The version 1 schema: its workouts table has no timer columns.
        old.execSQL("CREATE TABLE exercises (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,video TEXT, thumb TEXT,ex_id TEXT,extype TEXT);");
        old.execSQL("CREATE TABLE exercises_muscles (_id INTEGER PRIMARY KEY AUTOINCREMENT,exercise_id INTEGER,muscle_id INTEGER);");
        old.execSQL("CREATE TABLE programs (_id INTEGER PRIMARY KEY AUTOINCREMENT,editable INTEGER,instructions TEXT,name TEXT);");
        old.execSQL("CREATE TABLE workouts (_id INTEGER PRIMARY KEY AUTOINCREMENT,program_id INTEGER,name TEXT);");
        old.execSQL("CREATE TABLE workouts_exercises (_id INTEGER PRIMARY KEY AUTOINCREMENT,workout_id INTEGER,exercise_id INTEGER,sort_order INTEGER);");
        for (String[] e : new String[][]{ { "st01", "neck-side-stretch" }, { "st02", "overhead-arm-stretch" },
                { "st03", "chest-opener" }, { "st04", "hamstring-stretch" }, { "st05", "hip-flexor-stretch" } })
            old.execSQL("INSERT INTO exercises (name,video,thumb,ex_id,extype) VALUES (?,?,?,?,'stretch')",
                    new Object[]{ e[1], e[1] + ".mp4", e[1] + ".png", e[0] });
        old.execSQL("INSERT INTO programs (editable,instructions,name) VALUES (1,'','Mine'), (0,'','Old bundled')");
        old.execSQL("INSERT INTO workouts (program_id,name) VALUES (1,'My workout')");
        old.execSQL("INSERT INTO workouts_exercises (workout_id,exercise_id,sort_order) VALUES (1,1,1)");
        // Version 1 makes getHelper upgrade this file instead of creating a new one.
        old.setVersion(1);
        old.close();

        VTDatabase db = VTDatabase.getHelper(context);
        assertEquals("[Mine, Old bundled]", column(db.getPrograms(), "name").toString());
        assertEquals("[My workout]", column(db.getWorkoutsForProgram(1), "name").toString());
        // The upgrade adds the time column, and old rows read NULL there.
        assertNull(column(db.getWorkoutsForProgram(1), "time").get(0));
        // A workout lists an exercise only once it is marked downloaded. The old rows keep their
        // stored names.
        db.updateExerciseDownloaded("neck-side-stretch.mp4", true);
        assertEquals("[neck-side-stretch]", column(db.getExercisesForWorkout(1), "name").toString());
        // Of the five old exercises, only the one just marked is returned.
        assertEquals(1, db.getExercises().getCount());

        db.syncPrograms();
        // The sync keeps the editable program, drops the old non-editable one and adds the bundled
        // programs.
        assertEquals("[Mine, Daily flexibility, Mobility reps]", column(db.getPrograms(), "name").toString());
    }

    @Test
    public void newerDatabaseIsDroppedAndReseeded() {
        SQLiteDatabase newer = existingDatabase();
        newer.execSQL("CREATE TABLE programs (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT);");
        newer.execSQL("INSERT INTO programs (name) VALUES ('From the future')");
        // A version above the app's makes the helper drop the file's tables and create and seed
        // the current schema.
        newer.setVersion(9);
        newer.close();

        VTDatabase db = VTDatabase.getHelper(context);
        // The newer file's row is gone. Without a sync, only the seeded program is there.
        assertEquals("[Morning stretch]", column(db.getPrograms(), "name").toString());
        assertEquals(5, db.getAllExercises().getCount());
    }
}
