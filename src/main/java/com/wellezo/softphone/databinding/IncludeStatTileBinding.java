/*
 * Gives typed access to a stat tile: a MaterialCardView holding label, value and unit text views.
 * inflate loads include_stat_tile and hands it to bind. bind returns a binding only when all three
 * text views are found under the card, and otherwise throws with the name of the first missing
 * one.
 */
package com.wellezo.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.wellezo.softphone.R;

/** Binding para include_stat_tile.xml. */
public final class IncludeStatTileBinding implements ViewBinding {
    /**
     * getRoot returns this card, which a caller adds to a container when inflating without
     * attaching.
     */
    @NonNull private final MaterialCardView rootView;
    @NonNull public final TextView statLabel;
    @NonNull public final TextView statUnit;
    @NonNull public final TextView statValue;

    private IncludeStatTileBinding(@NonNull MaterialCardView rootView,
    @NonNull TextView statLabel,
    @NonNull TextView statUnit,
    @NonNull TextView statValue) {
        this.rootView = rootView;
        this.statLabel = statLabel;
        this.statUnit = statUnit;
        this.statValue = statValue;
    }

    @NonNull @Override
    public MaterialCardView getRoot() { return rootView; }

    @NonNull public static IncludeStatTileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    @NonNull public static IncludeStatTileBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.include_stat_tile, parent, false);
        // With attachToParent true, the tile is added to parent here; parent must then be non-null
        // or addView throws NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }
    @NonNull public static IncludeStatTileBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup, so the error path below can name the first missing text
        // view.
        missingId: {
        id = R.id.stat_label;
        TextView statLabel = ViewBindings.findChildViewById(rootView, id);
        if (statLabel == null) break missingId;
        id = R.id.stat_unit;
        TextView statUnit = ViewBindings.findChildViewById(rootView, id);
        if (statUnit == null) break missingId;
        id = R.id.stat_value;
        TextView statValue = ViewBindings.findChildViewById(rootView, id);
        if (statValue == null) break missingId;
        // Requires the layout root to be a MaterialCardView; any other root type throws
        // ClassCastException.
        return new IncludeStatTileBinding((MaterialCardView) rootView, statLabel, statUnit, statValue);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
