package graphics;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints a drawable in place, so whatever already shows it takes the colour.
 */
public class DrawableTint {

    public static void apply(Drawable drawable, int color) {
        // mutate() keeps the tint off the other users of the same resource.
        DrawableCompat.setTint(drawable.mutate(), color);
    }
}
