/*
 * Binds the department list into a RecyclerView, showing each department's name, an icon and a
 * selection line on the chosen row. The list in use depends on the manager's show-inactive
 * setting: getDepartments(false) when inactive departments are shown, with those rows grayed, and
 * getDepartments(true) otherwise. Item count, item ids and binding each re-read that setting and
 * list on every call rather than keeping a copy. Icons are found by resource name and cached per
 * image id in two maps, one for plain icons and one for gray-tinted ones.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Department;

public class DepartmentListAdapter2 extends RecyclerView.Adapter<DepartmentViewHolder> {
    private LayoutInflater mInflater;
    /**
     * Position whose row shows the selection line; onBindViewHolder compares each bound position
     * with it.
     */
    public int selectedDeparmentIndex;
    public int scrollOffset;
    /**
     * Cache of plain icons keyed by image id, so each resource lookup happens once per id;
     * inactiveImgList holds the grayed icons separately so both forms can exist for the same id.
     */
    private HashList<Integer, Drawable> imgList = new HashList<>();
    private HashList<Integer, Drawable> inactiveImgList = new HashList<>();

    public DepartmentListAdapter2(Context context) {
        mInflater = LayoutInflater.from(context);

        // Stable ids come from getItemId, which returns the department id, so RecyclerView can
        // track rows by department rather than by position.
        setHasStableIds(true);
    }

    @Override
    public DepartmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup layout = (ViewGroup) mInflater.inflate(R.layout.activity_products_department_row, parent, false);

        return new DepartmentViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(DepartmentViewHolder holder, int position) {
        Department department;
        boolean showInactive = Manager.getManager().getShowInactiveDepts();
        if (showInactive) {
            department = Manager.getManager().getDb().getDepartments(false).getByIndex(position);
            if (!department.getActive()) holder.text.setTextColor(Color.GRAY);
            else holder.text.setTextColor(Color.BLACK);
        }
        else {
            department = Manager.getManager().getDb().getDepartments(true).getByIndex(position);
            holder.text.setTextColor(Color.BLACK);
        }

        holder.text.setText(department.getNume());

        // A grayed icon already cached for this image id is reused only for inactive rows while
        // inactive departments are shown.
        if (showInactive && !department.getActive() && inactiveImgList.containsKey(department.getId_imageine())) {
            holder.icon.setImageDrawable(inactiveImgList.get(department.getId_imageine()));
        } else {
            if (!showInactive || department.getActive()) {
                if (imgList.containsKey(department.getId_imageine())) {
                    holder.icon.setImageDrawable(imgList.get(department.getId_imageine()));
                } else {
                    // Looks up a drawable named "d" plus the image id, e.g. image id 7 gives "d7";
                    // getIdentifier returns 0 when no such resource exists, and d0 is used
                    // instead.
                    int imgId = TeltariaPosApp.getContext().getResources().getIdentifier("d" + department.getId_imageine(), "drawable", TeltariaPosApp.getContext().getPackageName());
                    Drawable drawable;
                    if (imgId == 0) drawable = TeltariaPosApp.getContext().getResources().getDrawable(R.drawable.d0);
                    else drawable = TeltariaPosApp.getContext().getResources().getDrawable(imgId);
                    imgList.put(department.getId_imageine(), drawable);

                    holder.icon.setImageDrawable(imgList.get(department.getId_imageine()));
                }
            } else {
                int imgId = TeltariaPosApp.getContext().getResources().getIdentifier("d" + department.getId_imageine(), "drawable", TeltariaPosApp.getContext().getPackageName());
                Drawable drawable;
                if (imgId == 0) drawable = TeltariaPosApp.getContext().getResources().getDrawable(R.drawable.d0);
                else drawable = TeltariaPosApp.getContext().getResources().getDrawable(imgId);

                // mutate() gives this drawable its own state, so the filter does not spread to
                // other drawables loaded from the same resource; LIGHTEN keeps the lighter of each
                // pixel and gray, washing out dark areas.
                drawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.LIGHTEN);
                inactiveImgList.put(department.getId_imageine(), drawable);

                holder.icon.setImageDrawable(inactiveImgList.get(department.getId_imageine()));
            }
        }

        // INVISIBLE rather than GONE keeps the line's space, so rows keep the same height whether
        // selected or not.
        holder.line.setVisibility(position == this.selectedDeparmentIndex ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        // Must use the same list choice as onBindViewHolder, or positions could index past the
        // list being bound.
        return Manager.getManager().getShowInactiveDepts() ? Manager.getManager().getDb().getDepartments(false).size() : Manager.getManager().getDb().getDepartments(true).size();
    }

    @Override
    public long getItemId(int i) {
        return (Manager.getManager().getShowInactiveDepts() ? (Manager.getManager().getDb().getDepartments(false)).getByIndex(i).getId() : (Manager.getManager().getDb().getDepartments(true)).getByIndex(i).getId());
    }
}
