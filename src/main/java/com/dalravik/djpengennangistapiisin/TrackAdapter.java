/*
 * Keeps its own list of tracks, which setTracks replaces wholesale, and shows each one as a padded
 * TextView built in code. Binding a row attaches tap and long-press listeners that hand that row's
 * AudioItem to the screen's Listener.
 */
package com.dalravik.djpengennangistapiisin;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the titles of a playlist's tracks in the player screens' grid, and tells the screen of a
 * tap or a long press on one.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {
    interface Listener {
        void onTrackClick(AudioItem item);

        void onTrackLongClick(AudioItem item);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        TrackHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
        }
    }

    /**
     * Own copy: later changes to the list passed to setTracks don't reach the grid until setTracks
     * is called again.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final Listener listener;

    TrackAdapter(Listener listener) {
        this.listener = listener;
    }

    void setTracks(List<AudioItem> newTracks) {
        tracks.clear();
        tracks.addAll(newTracks);
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView titleView = new TextView(parent.getContext());
        titleView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 16 dp in pixels, truncated: at density 1.5 that is 24, and at 2.0 it is 32.
        int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
        titleView.setPadding(padding, padding, padding, padding);
        return new TrackHolder(titleView);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        final AudioItem item = tracks.get(position);
        holder.titleView.setText(item.title);
        // Listeners are set on every bind because holders are recycled; otherwise a reused row
        // would report the item it showed before.
        holder.titleView.setOnClickListener(view -> listener.onTrackClick(item));
        holder.titleView.setOnLongClickListener(view -> {
            listener.onTrackLongClick(item);
            // Returning true consumes the long press, so the tap listener doesn't also fire.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }
}
