package com.dallezo.loadsheddingnotifier;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFilter;

/**
 * Android's Filter.filter hands performFiltering and publishResults an immutable copy of the
 * constraint (constraint.toString()); Robolectric's ShadowFilter hands them the caller's object,
 * an Editable when a TextWatcher filters. The app's filters cast the constraint to String as they
 * may on a device, so this shadow passes the copy as Android does (named in robolectric.properties).
 */
@Implements(Filter.class)
public class ImmutableConstraintFilter extends ShadowFilter {

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        super.filter(constraint == null ? null : constraint.toString(), listener);
    }
}
