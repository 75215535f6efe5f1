package se.cylanex.miniapps;

import android.app.Application;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Arrays;
import java.util.List;

public class VTApplication extends Application {
    /**
     * Muscle ids are positions in this list. Index 0 stands for "no muscle": links are stored only
     * for ids above 0.
     */
    public static final List<String> muscleNames = Arrays.asList("", "neck", "shoulders", "chest",
            "upper back", "lower back", "arms", "abs", "hips", "glutes", "hamstrings", "quadriceps",
            "calves");

    private static final String GA_PROPERTY_ID = "UA-00000000-1";
    private static Tracker gaTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        gaTracker = GoogleAnalytics.getInstance(this).getTracker(GA_PROPERTY_ID);
    }

    public static Tracker getGaTracker() {
        return gaTracker;
    }

    /**
     * Trophy level of a score: 0 below 50, 1 from 50, 2 from 200 and 3 from 500.
     */
    public static int getScoreLevel(int score) {
        if (score >= 500) return 3;
        if (score >= 200) return 2;
        if (score >= 50) return 1;
        return 0;
    }
}
