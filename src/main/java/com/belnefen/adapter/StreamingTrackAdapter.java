/*
 * Binds each Track of the list to a recycled row, filling the title and subtitle. It colors the
 * row whose id matches the service's current track. A newly inflated row gets its view lookups and
 * hidden parts done once. A recycled row reuses them through the holder stored as a keyed tag. The
 * view also carries the bound Track as its plain tag.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnefen.api.model.Track;
import com.belnefen.service.PlaybackService;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

import java.util.ArrayList;

/**
 * Adapter for the playback list. The track PlaybackService reports as current is drawn in the
 * accent color.
 */
public final class StreamingTrackAdapter extends ArrayAdapter {
    private Context context = null;
    private PlaybackService service;
    /**
     * The same list is given to the superclass, so get(position) here matches the adapter's count.
     */
    private ArrayList songs = null;
    /**
     * Only its hashCode is used, as the key under which the holder is stored on the row.
     */
    private final String tagKey = "PlayListArrayAdapter";

    public StreamingTrackAdapter(Context context, ArrayList songs) {
        super(context, R.layout.songlist_item, songs);
        this.songs = songs;
        this.context = context;
        // The service instance is taken once here, and getView reads the current track from it on
        // every call.
        service = PlaybackService.getInstance();
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder = null;
        // This stays -1 while no track is current, so then only a track whose id is -1 would be
        // highlighted.
        long activeId = -1;
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.songlist_item, parent, false);
            holder = new ItemHolder();
            // The option, sequence and time parts of the shared row layout are
            // hidden in this list.
            view.findViewById(R.id.tv_option).setVisibility(View.GONE);
            holder.titleView = ((TextView) view.findViewById(R.id.tv_main_text));
            holder.subtitleView = ((TextView) view.findViewById(R.id.tv_sub_text));
            view.findViewById(R.id.ly_seq).setVisibility(View.GONE);
            view.findViewById(R.id.tv_time_text).setVisibility(View.GONE);
            view.setTag(tagKey.hashCode(), holder);
        } else {
            // A recycled row gives back the holder under the same key it was stored with.
            holder = (ItemHolder) view.getTag(tagKey.hashCode());
        }

        // The current track is read on every bind, so rebinding the list after a track change
        // moves the highlight.
        if (service.getCurrentTrack() != null) {
            activeId = service.getCurrentTrack().getId();
        }

        Track item = (Track) songs.get(position);
        holder.item = item;
        holder.titleView.setText(item.getName());
        // The subtitle reads "Artist - Album", and a null artist shows as "null".
        holder.subtitleView.setText(item.getPerformer() + " - " + item.getReleaseName());

        // Example: with current track id 42, only the row whose Track id is 42 takes the accent
        // color.
        if (activeId == holder.item.getId()) {
            holder.titleView.setTextColor(BelnefenApplication.accentColor);
            holder.subtitleView.setTextColor(BelnefenApplication.accentColor);
            // Only the active row is selected. The other branch clears it so a recycled view does
            // not keep the highlight.
            holder.subtitleView.setSelected(true);
        } else {
            holder.titleView.setTextColor(BelnefenApplication.textSelector);
            holder.subtitleView.setTextColor(BelnefenApplication.subTextSelector);
            holder.subtitleView.setSelected(false);
        }

        // The plain tag holds the bound Track, and the holder lives under the tagKey hash.
        view.setTag(item);
        return view;
    }
}
