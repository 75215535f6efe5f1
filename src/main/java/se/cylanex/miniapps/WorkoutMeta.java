/*
 * Copies the workouts row under the cursor into public fields when built, so the values stay valid
 * after the cursor moves or closes and can travel in an intent as a Serializable.
 */
package se.cylanex.miniapps;

import android.database.Cursor;

import java.io.Serializable;

/**
 * One workouts row, handed to workout mode. Timer columns that are NULL read as 0.
 */
public class WorkoutMeta implements Serializable {
    /**
     * A fixed id keeps serialized instances readable across compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    public long id;
    public String name;
    public int time;
    public int reps;
    public int rest;
    public int sets;
    public int rounds;

    public WorkoutMeta(Cursor c) {
        id = c.getLong(c.getColumnIndex("_id"));
        name = c.getString(c.getColumnIndex("name"));
        time = c.getInt(c.getColumnIndex("time"));
        reps = c.getInt(c.getColumnIndex("reps"));
        rest = c.getInt(c.getColumnIndex("rest"));
        sets = c.getInt(c.getColumnIndex("sets"));
        rounds = c.getInt(c.getColumnIndex("rounds"));
    }
}
