/*
 * Inflates workout mode's layout under Robolectric before each test and checks two of its custom
 * widgets: the pie timer through its listener callbacks while the main looper's clock is moved on,
 * and the text view's typeface lookup by asset font name.
 */
package se.cylanex.miniapps;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.cylanex.miniapps.widget.CFTextView;
import se.cylanex.miniapps.widget.PieTimer;

/** PieTimer and CFTextView as workout mode's layout holds them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Context context;
    private View layout;

    @Before
    public void inflate() {
        context = RuntimeEnvironment.getApplication();
        layout = LayoutInflater.from(context).inflate(R.layout.workout_mode_fragment, null);
    }

    @Test
    public void pieTimerStartsPausesResumesCompletesAndResets() {
        PieTimer timer = (PieTimer) layout.findViewById(R.id.pieTimer);
        // Slot 0 holds the elapsed milliseconds of the latest update and slot 1 those of
        // completion; -1 means that callback has not fired yet.
        final long[] elapsed = { -1, -1 };
        timer.setTimerListener(new PieTimer.TimerListener() {
            @Override
            public void onTimerUpdate(long e, float progress) {
                elapsed[0] = e;
            }

            @Override
            public void onTimerComplete(long e) {
                elapsed[1] = e;
            }
        });
        timer.setTime(1000);
        timer.start(0);
        TestSupport.run(0.5);
        // With 1000 ms set and 0.5 s run, the latest update should report about 500 ms; the window
        // allows for ticks not landing exactly there.
        assertTrue(elapsed[0] >= 400 && elapsed[0] <= 600);
        timer.pause();
        long paused = elapsed[0];
        TestSupport.run(2);
        assertEquals(paused, elapsed[0]);
        assertEquals(-1, elapsed[1]);
        timer.resume();
        TestSupport.run(0.7);
        // 0.5 s before the pause plus 0.7 s after it makes 1.2 s of running time, past the 1000 ms
        // set, so completion must have fired with more than 1000.
        assertTrue(elapsed[1] > 1000);
        timer.start(0);
        TestSupport.run(0.3);
        timer.reset();
        long reset = elapsed[0];
        TestSupport.run(1);
        // Once reset, a further second on the clock sends no updates, so the last reported value
        // stays put.
        assertEquals(reset, elapsed[0]);
    }

    @Test
    public void cfTextViewTakesItsTypefaceFromTheAssetFont() {
        TextView number = (TextView) layout.findViewById(R.id.pieNumber);
        assertNotNull(CFTextView.getTypeFace(context, "DejaVuSans-Bold"));
        assertSame(CFTextView.getTypeFace(context, "DejaVuSans-Bold"), number.getTypeface());
        assertNull(CFTextView.getTypeFace(context, "NoSuchFont"));
    }
}
