/*
 * Starts the app through Robolectric with a reset database. It checks the seeded exercises and
 * bundled programs, a second sync, the program list and a tap on a workout, and the media check
 * when the index can't be fetched.
 */
package se.cylanex.miniapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.cylanex.stretch.MainActivity;

/** The start and the main screen's programs and workouts, with the API server out of reach. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private MainActivity activity;
    private VTDatabase db;

    @Before
    public void start() throws Exception {
        TestSupport.resetDatabase();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = VTDatabase.getHelper(activity);
    }

    @Test
    public void firstStartSeedsTheDatabaseAndSyncsBundledPrograms() {
        // Five seeded exercises with nine muscle links between them.
        assertEquals(5, db.getAllExercises().getCount());
        assertEquals(9, db.getReadableDatabase().rawQuery("SELECT * FROM exercises_muscles", null).getCount());
        Cursor p = db.getReadableDatabase().rawQuery(
                "SELECT programs.remote_id, workouts.* FROM programs, workouts WHERE programs._id = program_id ORDER BY workouts._id", null);
        assertEquals(4, p.getCount());
        // The third workout belongs to the first bundled program. WorkoutMeta finds the workouts
        // columns by name, so the leading remote_id column doesn't shift them.
        p.moveToPosition(2);
        assertEquals(1, p.getInt(0));
        WorkoutMeta timed = new WorkoutMeta(p);
        assertEquals("Full body flow", timed.name);
        assertEquals(30, timed.time);
        assertEquals(10, timed.rest);
        assertEquals(2, timed.rounds);
        assertEquals(3, db.getExercisesForWorkout(timed.id).getCount());
        // The fourth workout is in the second bundled program and counts reps instead of time: 12
        // reps in 2 sets.
        p.moveToNext();
        assertEquals(2, p.getInt(0));
        assertEquals(12, new WorkoutMeta(p).reps);
        assertEquals(2, new WorkoutMeta(p).sets);
    }

    @Test
    public void syncProgramsAgainRebuildsBundledProgramsInPlace() {
        // A second sync on top of the one at start leaves the same counts, so bundled rows are
        // replaced, not added again.
        db.syncPrograms();
        assertEquals(3, db.getPrograms().getCount());
        assertEquals(4, db.getReadableDatabase().rawQuery("SELECT * FROM workouts", null).getCount());
        assertEquals(10, db.getReadableDatabase().rawQuery("SELECT * FROM workouts_exercises", null).getCount());
    }

    @Test
    public void tappingAWorkoutOpensWorkoutMode() {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.programList);
        // All groups are expanded: 3 programs plus 4 workouts make 7 rows, and row 4 is a workout.
        assertEquals(7, list.getCount());
        assertEquals("Full body flow", ((TextView) list.getChildAt(4)).getText().toString());
        // A click on a child row is passed to the list's OnChildClickListener.
        list.performItemClick(list.getChildAt(4), 4, list.getItemIdAtPosition(4));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkoutModeActivity.class.getName(), started.getComponent().getClassName());
        WorkoutMeta workout = (WorkoutMeta) started.getSerializableExtra("workout");
        assertEquals("Full body flow", workout.name);
        assertEquals(30, workout.time);
    }

    @Test
    public void withTheServerDownTheMediaCheckStillRunsAndReports() throws Exception {
        final TextView status = (TextView) activity.findViewById(R.id.downloadStatus);
        // Even without the index, the seeded exercises are checked and reported complete.
        TestSupport.idleUntil(() -> status.getText().toString().equals("All exercises downloaded"));
        assertEquals("All exercises downloaded", status.getText().toString());
        // No remote index is saved and no exercise is added beyond the five seeded.
        assertFalse(activity.getFileStreamPath("index_remote.json").exists());
        assertEquals(5, db.getAllExercises().getCount());
    }
}
