/*
 * load reads the file into memory, add appends to that list, and save writes the whole list back,
 * so a score added but not saved is lost. Each entry is a pair of time in milliseconds and score.
 * getScore sums all entries, and getScoreLastSevenDays sums only those newer than seven days
 * before now.
 */
package se.cylanex.miniapps;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The scores of finished workouts, each with the time it was added, kept in a private file as one
 * "time score" line per workout.
 */
public class WorkoutLog {
    static final String FILE_NAME = "workout_log.txt";
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The leading 7L makes the product a long.
     */
    private static final long SEVEN_DAYS = 7L * 24 * 60 * 60 * 1000;

    private final ArrayList<long[]> entries = new ArrayList<long[]>();

    public static WorkoutLog load(Context context) {
        WorkoutLog log = new WorkoutLog();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(FILE_NAME), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split(" ");
                    // The first field is the time and the second the score. A line without a space
                    // or with a non-number throws an unchecked exception that neither catch takes.
                    log.entries.add(new long[]{ Long.parseLong(parts[0]), Long.parseLong(parts[1]) });
                }
            } finally {
                reader.close();
            }
        } catch (FileNotFoundException e) {
            // no workout finished yet
        } catch (IOException e) {
            e.printStackTrace();
        }
        return log;
    }

    public void save(Context context) {
        try {
            // MODE_PRIVATE replaces the file's contents, which is why every entry is written each
            // time.
            PrintWriter writer = new PrintWriter(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
            for (long[] entry : entries) {
                writer.println(entry[0] + " " + entry[1]);
            }
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void add(int score) {
        entries.add(new long[]{ System.currentTimeMillis(), score });
    }

    public int getScore() {
        // Long.MIN_VALUE lets every entry pass the strictly-greater test in sumSince.
        return sumSince(Long.MIN_VALUE);
    }

    public int getScoreLastSevenDays() {
        return sumSince(System.currentTimeMillis() - SEVEN_DAYS);
    }

    private int sumSince(long time) {
        int sum = 0;
        for (long[] entry : entries) {
            // Strictly after the cut-off, so an entry at exactly that time is left out. The long
            // scores are added into an int sum.
            if (entry[0] > time) sum += entry[1];
        }
        return sum;
    }
}
