/*
 * Binds each exercise row to a cell: the thumb is decoded from the file named in the "thumb"
 * column, in external or internal app storage as the "useExternal" preference says. Two values
 * drive the look. activePosition is set by the owner and compared with the cursor position.
 * selectedId is an _id toggled by taps. setActivePosition and clearSelection rebind every visible
 * cell, while toggleCell updates only the view it is given.
 */
package se.cylanex.miniapps;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Workout mode's strip of exercises: each row's thumb from its downloaded file and its name. The
 * play view marks the current exercise; a tapped cell is shown selected.
 */
public class ThumbnailAdapter extends CursorAdapter {
    private final int layout;
    private final int playViewId;
    /**
     * -1 matches no cursor position, so no play view shows until setActivePosition is called.
     */
    private int activePosition = -1;
    /**
     * -1 means that no cell is selected.
     */
    private long selectedId = -1;

    public ThumbnailAdapter(Context context, Cursor c, int layout, int playViewId) {
        super(context, c, 0);
        this.layout = layout;
        this.playViewId = playViewId;
    }

    public void setActivePosition(int position) {
        activePosition = position;
        notifyDataSetChanged();
    }

    public void toggleCell(long id, View v) {
        // Tapping the selected id again clears it, and any other id replaces it. Only the passed
        // view changes now; other cells take the new selectedId when they are next bound.
        selectedId = selectedId == id ? -1 : id;
        v.setSelected(selectedId == id);
    }

    public void clearSelection() {
        selectedId = -1;
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
        // Read for every bound cell, so a change of the preference shows on the next rebind.
        boolean useExternal = context.getSharedPreferences("vtPreferences", Context.MODE_PRIVATE)
                .getBoolean("useExternal", false);
        File dir = useExternal ? context.getExternalFilesDir(null) : context.getFilesDir();
        ImageView image = (ImageView) view.findViewById(R.id.thumb_image);
        // getExternalFilesDir returns null when external storage is unavailable, and then the
        // image is cleared. A missing or unreadable file makes decodeFile return null, which also
        // leaves the cell blank.
        image.setImageBitmap(dir == null ? null : BitmapFactory.decodeFile(new File(dir, thumb).getAbsolutePath()));
        ((TextView) view.findViewById(R.id.thumb_name)).setText(cursor.getString(cursor.getColumnIndex("name")));
        // INVISIBLE keeps the play view's space, so a cell's layout is the same whether or not it
        // is active.
        view.findViewById(playViewId).setVisibility(cursor.getPosition() == activePosition ? View.VISIBLE : View.INVISIBLE);
        // Set on every bind so that a recycled view doesn't keep the selection of the row it
        // showed before.
        view.setSelected(cursor.getLong(cursor.getColumnIndex("_id")) == selectedId);
    }
}
