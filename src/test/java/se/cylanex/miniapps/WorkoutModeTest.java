/*
 * Drives WorkoutModeActivity under Robolectric from a workout row in the database through warmup,
 * workout, rest and completion, moving the main looper's clock with TestSupport.run and waiting on
 * background loading with TestSupport.idleUntil. Before each test the database helper is dropped,
 * programs are synced and every exercise video is marked downloaded; one test then clears a flag
 * so loading stays pending. Helpers find the fragment in android.R.id.content, read views by id,
 * and reach the fragment's private exercise cursor by reflection.
 */
package se.cylanex.miniapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Workout mode from a bundled workout to its end overlay, with the exercises downloaded. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutModeTest {
    private Context context;
    private ActivityController<WorkoutModeActivity> controller;

    @Before
    public void downloadedExercises() throws Exception {
        // Must come first, so that getHelper builds a helper on this test's application rather
        // than reusing one from an earlier test.
        TestSupport.resetDatabase();
        context = RuntimeEnvironment.getApplication();
        VTDatabase db = VTDatabase.getHelper(context);
        db.syncPrograms();
        // Marking each exercise's video downloaded lets the fragment finish loading instead of
        // waiting on downloads.
        Cursor c = db.getAllExercises();
        while (c.moveToNext())
            db.updateExerciseDownloaded(c.getString(c.getColumnIndex("video")), true);
    }

    private WorkoutModeFragment open(String workoutName) throws Exception {
        start(workoutName);
        return loaded();
    }

    private void start(String workoutName) {
        Cursor c = VTDatabase.getHelper(context).getReadableDatabase()
                .rawQuery("SELECT * FROM workouts WHERE name = ?", new String[]{ workoutName });
        c.moveToFirst();
        Intent intent = new Intent(context, WorkoutModeActivity.class).putExtra("workout", new WorkoutMeta(c));
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // before the helpers look for it.
        controller = Robolectric.buildActivity(WorkoutModeActivity.class, intent).setup();
    }

    private WorkoutModeFragment fragment() {
        return (WorkoutModeFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private WorkoutModeFragment loaded() throws Exception {
        final WorkoutModeFragment f = fragment();
        // Exercises load off the main thread, so the looper is idled with real time between passes
        // until exercisesLoaded holds; the loading overlay must be hidden by then.
        TestSupport.idleUntil(f::exercisesLoaded);
        assertEquals(View.GONE, view(R.id.loadingOverlay).getVisibility());
        return f;
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String video() {
        // Keeps only the part after the last slash, so asserts compare bare file names whatever
        // folder the videos are stored in.
        return shadowOf((VideoView) view(R.id.workoutVideoView)).getVideoPath().replaceAll(".*/", "");
    }

    /**
     * Clicks the video view's parent, which is the tap target that pauses the workout in these
     * tests.
     */
    private void tapScreen() {
        ((View) view(R.id.workoutVideoView).getParent()).performClick();
    }

    /** Pauses, then taps the thumbnail at pos twice: the workout goes on from that exercise. */
    private GridView jumpTo(int pos) {
        tapScreen();
        // Lets the pause's posted work run before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The exercise grid is a frame whose first child is the actual GridView, so the item
        // clicks go to that child.
        GridView grid = (GridView) ((ViewGroup) view(R.id.exerciseGrid)).getChildAt(0);
        grid.performItemClick(grid.getChildAt(pos), pos, grid.getItemIdAtPosition(pos));
        assertEquals(View.VISIBLE, view(R.id.pauseOverlay).getVisibility());
        grid.performItemClick(grid.getChildAt(pos), pos, grid.getItemIdAtPosition(pos));
        assertEquals(View.INVISIBLE, view(R.id.pauseOverlay).getVisibility());
        return grid;
    }

    /**
     * Reflection failures become an AssertionError, so lambdas given to idleUntil need no checked
     * exception.
     */
    private Cursor exerciseCursor(WorkoutModeFragment f) {
        try {
            Field field = WorkoutModeFragment.class.getDeclaredField("exerciseCursor");
            field.setAccessible(true);
            return (Cursor) field.get(f);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void timedWorkoutRunsItsRoundsToTheEndOverlay() throws Exception {
        WorkoutModeFragment f = open("Full body flow");
        assertEquals(WorkoutModeFragment.WARMUP, f.getWorkoutState());
        assertEquals("neck-side-stretch.mp4", video());
        assertEquals("Neck side stretch", text(R.id.previewTitle));
        // One second into the warmup the pie shows 9; the next 9.2 s finishes the 10 s warmup with
        // 0.2 s to spare for the switch.
        TestSupport.run(1);
        assertEquals("9", text(R.id.pieNumber));
        TestSupport.run(9.2);
        assertEquals(WorkoutModeFragment.WORKOUT, f.getWorkoutState());
        // Thirty seconds of work lead to rest, and the rest already shows the next exercise's
        // video.
        TestSupport.run(30);
        assertEquals(WorkoutModeFragment.REST, f.getWorkoutState());
        assertEquals("Rest", text(R.id.pieText));
        assertEquals("overhead-arm-stretch.mp4", video());
        // 10 + 30 + 10 + 30 + 10 = 90 s of alternating rest and work brings the first exercise
        // back for another round.
        TestSupport.run(10 + 30 + 10 + 30 + 10);
        assertEquals("neck-side-stretch.mp4", video());
        assertEquals(WorkoutModeFragment.WORKOUT, f.getWorkoutState());
        // Three more 30 s work periods and two 10 s rests finish the workout; the extra second
        // gets past the last tick.
        TestSupport.run(30 + 10 + 30 + 10 + 30 + 1);
        assertEquals(WorkoutModeFragment.COMPLETED, f.getWorkoutState());
        assertEquals(View.VISIBLE, view(R.id.endOverlay).getVisibility());
        // Three seconds let the end overlay's score count up before its numbers are read.
        TestSupport.run(3);
        assertEquals("18", text(R.id.scoreNumber));
        assertEquals("18", text(R.id.scoreTotalNumber));
        assertEquals("18", text(R.id.scoreSevenNumber));
        assertEquals(18, WorkoutLog.load(context).getScore());
    }

    @Test
    public void repsWorkoutRepeatsSetsAndTheScoreIsKept() throws Exception {
        // The log file gets two earlier lines of millis and score: 40 from eight days ago and 45
        // from two days ago.
        long now = System.currentTimeMillis(), day = 24 * 60 * 60 * 1000L;
        try (FileOutputStream out = context.openFileOutput(WorkoutLog.FILE_NAME, 0)) {
            out.write(((now - 8 * day) + " 40\n" + (now - 2 * day) + " 45\n").getBytes());
        }
        WorkoutModeFragment f = open("Hips and chest");
        TestSupport.run(10.2);
        assertEquals(WorkoutModeFragment.WORKOUT, f.getWorkoutState());
        assertEquals(View.VISIBLE, view(R.id.repsWrapper).getVisibility());
        assertEquals("12", text(R.id.repsNumber));
        // Jumping back to the first exercise restarts it with a warmup, where the pie is shown and
        // the reps counter hidden by alpha.
        jumpTo(0);
        TestSupport.run(1);
        assertEquals(WorkoutModeFragment.WARMUP, f.getWorkoutState());
        assertEquals(1f, view(R.id.pieWrapper).getAlpha(), 0f);
        assertEquals(0f, view(R.id.repsWrapper).getAlpha(), 0f);
        // After a jump the warmup is 5 s: 1 + 4.2 = 5.2 s reaches work.
        TestSupport.run(4.2);
        assertEquals(WorkoutModeFragment.WORKOUT, f.getWorkoutState());
        // Each Done press ends the set and rests while showing the next video; hip-flexor-stretch
        // twice is a repeated set.
        String[] videos = { "chest-opener.mp4", "hip-flexor-stretch.mp4", "hip-flexor-stretch.mp4" };
        for (String next : videos) {
            TestSupport.run(5);
            assertEquals(WorkoutModeFragment.WORKOUT, f.getWorkoutState());
            view(R.id.repsDoneButton).performClick();
            assertEquals(WorkoutModeFragment.REST, f.getWorkoutState());
            assertEquals(next, video());
            TestSupport.run(15.2);
        }
        view(R.id.repsDoneButton).performClick();
        assertEquals(WorkoutModeFragment.COMPLETED, f.getWorkoutState());
        // 3 × 16 × 0.05 = 2.4 s, plus one second, is 3.4 s on the clock before the scores are
        // read.
        TestSupport.run(3 * 16 * 0.05 + 1);
        assertEquals("16", text(R.id.scoreNumber));
        // Total 40 + 45 + 16 = 101; the seven-day score leaves out the eight-day-old 40, giving 45
        // + 16 = 61.
        assertEquals("101", text(R.id.scoreTotalNumber));
        assertEquals("61", text(R.id.scoreSevenNumber));
        assertEquals(1, ((ImageView) view(R.id.trophyImage)).getDrawable().getLevel());
        WorkoutLog log = WorkoutLog.load(context);
        assertEquals(101, log.getScore());
        assertEquals(61, log.getScoreLastSevenDays());

        view(R.id.workoutDoneButton).performClick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void exercisesStillDownloadingKeepTheLoadingOverlayAndEachRetriedCursorIsClosed() throws Exception {
        // With one of the workout's videos marked not downloaded, loading cannot complete and the
        // overlay stays up.
        VTDatabase.getHelper(context).updateExerciseDownloaded("chest-opener.mp4", false);
        start("Hips and chest");
        final WorkoutModeFragment f = fragment();
        // Waits until the fragment has queried exercises once, so there is a first cursor to hold
        // on to.
        TestSupport.idleUntil(() -> exerciseCursor(f) != null);
        final Cursor first = exerciseCursor(f);
        assertEquals(View.VISIBLE, view(R.id.loadingOverlay).getVisibility());
        TestSupport.run(0.5);
        // Half a second on the clock makes the fragment query again; the replaced cursor must
        // already be closed.
        TestSupport.idleUntil(() -> exerciseCursor(f) != first);
        assertTrue(first.isClosed());
        assertFalse(f.exercisesLoaded());
    }

    @Test
    public void pauseJumpSoundAndRotation() throws Exception {
        WorkoutModeFragment f = open("Full body flow");
        // 12 s is the 10 s warmup plus 2 s of work.
        TestSupport.run(12);
        String left = text(R.id.pieNumber);
        tapScreen();
        assertEquals(View.VISIBLE, view(R.id.pauseOverlay).getVisibility());
        // While paused, five seconds pass with the state and the pie number unchanged.
        TestSupport.run(5);
        assertEquals(WorkoutModeFragment.WORKOUT, f.getWorkoutState());
        assertEquals(left, text(R.id.pieNumber));

        // Lifting a touch on the pause overlay resumes the workout.
        view(R.id.pauseOverlay).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.INVISIBLE, view(R.id.pauseOverlay).getVisibility());
        TestSupport.run(1.1);
        assertEquals(Integer.parseInt(left) - 1, Integer.parseInt(text(R.id.pieNumber)));

        // Jumping to the third of the six exercises starts its warmup, and 5.2 s later its work.
        final GridView grid = jumpTo(2);
        assertEquals(6, grid.getCount());
        assertEquals("hamstring-stretch.mp4", video());
        assertEquals(WorkoutModeFragment.WARMUP, f.getWorkoutState());
        TestSupport.run(5.2);
        assertEquals(WorkoutModeFragment.WORKOUT, f.getWorkoutState());

        final Cursor shown = ((CursorAdapter) grid.getAdapter()).getCursor();
        controller.pause().resume(); // something over the screen for a moment, no state saved
        // A pause and resume reloads the exercise cursor, so the grid's adapter gets a new one
        // before the checks.
        TestSupport.idleUntil(() -> ((CursorAdapter) grid.getAdapter()).getCursor() != shown);
        assertEquals("hamstring-stretch.mp4", video());
        assertEquals(WorkoutModeFragment.WORKOUT, f.getWorkoutState());

        view(R.id.soundToggle).performClick();
        // The toggle stores the sound setting in the vtPreferences file, which is read back here.
        assertFalse(context.getSharedPreferences("vtPreferences", 0).getBoolean("workoutSoundEnabled", true));

        TestSupport.run(10);
        left = text(R.id.pieNumber);
        // Recreation saves and restores state; loaded() waits for the new fragment before the
        // state, video and pie number are compared.
        controller.recreate();
        WorkoutModeFragment again = loaded();
        assertEquals(WorkoutModeFragment.WORKOUT, again.getWorkoutState());
        assertEquals("hamstring-stretch.mp4", video());
        assertEquals(left, text(R.id.pieNumber));
    }
}
