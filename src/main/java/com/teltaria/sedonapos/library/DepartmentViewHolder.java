/*
 * View holder for one row of the department image picker: it looks up the row's image view and its
 * selection-marker view once, so the picker's adapter can set them on each bind.
 */
package com.teltaria.sedonapos.library;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.teltaria.sedonapos.R;

class DepartmentViewHolder extends RecyclerView.ViewHolder {
    ImageView icon;
    View line;

    public DepartmentViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.dep_image);
        line = itemView.findViewById(R.id.dep_selected);
    }
}
