/*
 * Binds a list of AppInfo entries to rows showing name, icon, cache size and a checkbox, and keeps
 * each entry's selected flag in step with its checkbox. Each checkbox change, and each selectAll
 * call, rebuilds the selected sublist and passes it to the CheckChangedListener given at
 * construction.
 */
package com.eldevo.cachecleaner;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list itself, so the selected flags set here change the same AppInfo
     * objects the caller reads.
     */
    private final ArrayList<AppInfo> mData;
    private int layoutId;
    private CheckChangedListener listener;

    public AppListAdapter(ArrayList<AppInfo> data, CheckChangedListener listener, int layout) {
        mData = data;
        this.listener = listener;
        layoutId = layout;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new AppDetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int positionRef) {

        // Uses the holder's current adapter position rather than the position argument, and this
        // index is what the row's tag stores below.
        final int position = holder.getAdapterPosition();

        final AppDetailsViewHolder viewHolder = (AppDetailsViewHolder) holder;
        final AppInfo appInfo = mData.get(position);
        viewHolder.tvName.setText(appInfo.getAppName());
        viewHolder.icon.setImageDrawable(appInfo.getAppIcon());

        // Holders are reused for other rows, so the listener left from an earlier binding is
        // removed first; otherwise setChecked below would fire it and flip the selected flag of
        // whichever entry that holder showed before.
        viewHolder.checkBox.setOnCheckedChangeListener(null);

        if (appInfo.isSelected()) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }

        // The listener reads this tag when it fires, so it updates the entry at the index stored
        // during the most recent bind.
        viewHolder.checkBox.setTag(position);

        viewHolder.size.setText(MainActivity.getSize(appInfo.getDirSize()));

        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int checkedPosition = (int) buttonView.getTag();

                mData.get(checkedPosition).setSelected(isChecked);

                // Each change builds a new selected list from scratch.
                listener.onCheckChanged(getSelectedList());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void selectAll(Boolean isAll) {
        for (AppInfo appInfo : mData) {
            appInfo.setSelected(isAll);
        }
        listener.onCheckChanged(getSelectedList());
        // Rebinds the visible rows to show the new flags; binding removes each listener before
        // calling setChecked, so the rows send no extra callbacks.
        notifyDataSetChanged();
    }

    /**
     * Keeps mData order and returns an empty list when nothing is selected.
     */
    public ArrayList<AppInfo> getSelectedList() {
        ArrayList<AppInfo> selectedList = new ArrayList<>();
        for (AppInfo appInfo : mData) {
            if (appInfo.isSelected())
                selectedList.add(appInfo);
        }
        return selectedList;
    }

    public static class AppDetailsViewHolder extends RecyclerView.ViewHolder {

        //Views
        private final View rootView;
        private final TextView tvName;
        private final ImageView icon;
        private final CheckBox checkBox;
        private final TextView size;

        AppDetailsViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.layout_root);
            tvName = itemView.findViewById(R.id.name);
            icon = itemView.findViewById(R.id.icon);
            checkBox = itemView.findViewById(R.id.checkBox);
            size = itemView.findViewById(R.id.size);
        }
    }
}
