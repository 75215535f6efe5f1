/*
 * Text view that applies a font named by a custom XML attribute, loading it from assets as
 * fonts/<name>.ttf through a static cache shared by all instances. The bold or italic style
 * already set on the view is kept. In the layout editor it instead maps the name onto a system
 * font family, since asset fonts are not loaded there.
 */
package se.cylanex.miniapps.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Hashtable;

import se.cylanex.miniapps.R;

public class CFTextView extends TextView {

    /**
     * Keyed by the attribute's font name; all access is inside synchronized blocks on this table.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public CFTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CFTextView, 0, 0);
        String typeface = null;

        Typeface orgTypeface = super.getTypeface();

        try {
            typeface = a.getString(R.styleable.CFTextView_typeFace);
        } finally {
            a.recycle();
        }

        if(!isInEditMode() && (typeface != null) ) {
            if( orgTypeface != null ) {
                setTypeface(getTypeFace(context, typeface), orgTypeface.getStyle());
            } else {
                setTypeface(getTypeFace(context, typeface));
            }
        } else if (typeface != null) {
            //use normal style
            setTypeface(Typeface.create(typeface.replaceFirst("Roboto", "sans-serif").toLowerCase(), (orgTypeface != null) ? orgTypeface.getStyle() : 0));
        }
    }


    public static Typeface getTypeFace(Context context, String font) {
        synchronized (cache) {
            // Failed loads are not cached, so a missing font is retried and returns null on every
            // call.
            if (!cache.containsKey(font)) {
                try{
                    Typeface t = Typeface.createFromAsset(context.getAssets(),
                            String.format("fonts/%s.ttf", font));
                    cache.put(font, t );
                }
                catch (Exception e) {
                    return null;
                }
            }
            return cache.get(font);
        }
    }
}
