/*
 * Stand-in for the support library's android.support.v7.preference.PreferenceViewHolder, which no
 * registry serves (see README): it holds a bound preference row and finds views in it.
 */
package android.support.v7.preference;

import android.view.View;

/**
 * Unlike the support library's, not a RecyclerView.ViewHolder.
 */
public class PreferenceViewHolder {

    private final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
