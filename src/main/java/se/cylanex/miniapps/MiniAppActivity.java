/*
 * Builds the main screen from the database, with programs as expandable groups, each holding its
 * workouts as children, and all groups expanded at start. On a first creation it syncs the bundled
 * programs before the list reads them. The downloader fragment is added only once, under a tag.
 * Its callbacks do nothing but write into the download status text. A tapped workout is copied
 * into a WorkoutMeta and sent to WorkoutModeActivity as the "workout" extra.
 */
package se.cylanex.miniapps;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The main screen: the programs with their workouts, and the state of the exercise downloads that
 * the retained DownloaderFragment runs. A tapped workout opens workout mode.
 */
public class MiniAppActivity extends SherlockFragmentActivity implements DownloaderFragment.DownloaderCallbacks {
    private static final String DOWNLOADER_TAG = "downloader";
    private TextView downloadStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        downloadStatus = (TextView) findViewById(R.id.downloadStatus);
        final VTDatabase db = VTDatabase.getHelper(getApplicationContext());
        // Only on a first creation: after a recreation the saved state is non-null, so the
        // programs aren't synced again on every turn.
        if (savedInstanceState == null) {
            db.syncPrograms();
        }
        FragmentManager fm = getSupportFragmentManager();
        // Looked up by tag so that a recreation reuses the fragment already attached instead of
        // adding a second one.
        if (fm.findFragmentByTag(DOWNLOADER_TAG) == null) {
            fm.beginTransaction().add(new DownloaderFragment(), DOWNLOADER_TAG).commit();
        }

        ExpandableListView programList = (ExpandableListView) findViewById(R.id.programList);
        final SimpleCursorTreeAdapter adapter = new SimpleCursorTreeAdapter(this, db.getPrograms(),
                android.R.layout.simple_expandable_list_item_1, new String[]{ "name" }, new int[]{ android.R.id.text1 },
                android.R.layout.simple_list_item_1, new String[]{ "name" }, new int[]{ android.R.id.text1 }) {
            @Override
            protected Cursor getChildrenCursor(Cursor program) {
                // The group row's _id picks that program's workouts. The adapter asks for this
                // cursor per group.
                return db.getWorkoutsForProgram(program.getInt(program.getColumnIndex("_id")));
            }
        };
        programList.setAdapter(adapter);
        // Groups start collapsed, so each one is expanded to show every workout at once.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            programList.expandGroup(i);
        }
        programList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                Intent intent = new Intent(MiniAppActivity.this, WorkoutModeActivity.class);
                // getChild returns the workouts cursor moved to the tapped row. WorkoutMeta copies
                // its columns, so the intent carries plain values and not a cursor.
                intent.putExtra("workout", new WorkoutMeta(adapter.getChild(group, child)));
                startActivity(intent);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    @Override
    public void onDownloadProgress(int progress, int max) {
        downloadStatus.setText(getString(R.string.download_progress, progress, max));
    }

    @Override
    public void onDownloadComplete() {
        downloadStatus.setText(R.string.download_complete);
    }

    @Override
    public void onExternalMediaUnavailable() {
        downloadStatus.setText(R.string.external_media_unavailable);
    }

    @Override
    public void onError(int code) {
        // Any code other than EXTERNAL_OUT_OF_SPACE is shown as internal storage being full.
        downloadStatus.setText(code == VTDownloader.EXTERNAL_OUT_OF_SPACE
                ? R.string.external_out_of_space : R.string.internal_out_of_space);
    }
}
