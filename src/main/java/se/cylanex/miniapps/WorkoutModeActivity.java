/*
 * Passes the intent's workout on to a new WorkoutModeFragment as its arguments and adds that
 * fragment as the whole content view.
 */
package se.cylanex.miniapps;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts WorkoutModeFragment for the workout in the intent's "workout" extra.
 */
public class WorkoutModeActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so adding it only
        // on a first start keeps a single copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putSerializable("workout", getIntent().getSerializableExtra("workout"));
            WorkoutModeFragment fragment = new WorkoutModeFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Finishing returns to the activity that started this one.
     */
    public void returnToPrograms() {
        finish();
    }
}
