package se.cylanex.miniapps.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A workout's exercises as a row of segments: those before the active one in the done colour, the
 * active one in its own colour and the rest in the to-do colour, over the background colour.
 */
public class TimeLine extends Drawable {
    private final int backgroundColor;
    private final int doneColor;
    private final int activeColor;
    private final int todoColor;
    private final Paint paint = new Paint();
    private int length;
    private int active;

    public TimeLine(int backgroundColor, int doneColor, int activeColor, int todoColor) {
        this.backgroundColor = backgroundColor;
        this.doneColor = doneColor;
        this.activeColor = activeColor;
        this.todoColor = todoColor;
    }

    public void setLength(int length) {
        this.length = length;
        invalidateSelf();
    }

    public void setActive(int active) {
        this.active = active;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawColor(backgroundColor);
        if (length == 0) return;
        float step = (float) b.width() / length;
        for (int i = 0; i < length; i++) {
            paint.setColor(i < active ? doneColor : i == active ? activeColor : todoColor);
            canvas.drawRect(b.left + i * step + 1, b.top, b.left + (i + 1) * step - 1, b.bottom, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
