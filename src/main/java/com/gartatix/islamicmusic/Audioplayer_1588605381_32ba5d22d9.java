/*
 * Drives the launcher screen. onCreate first listens for the playlist service's answers, then asks
 * it to load the saved playlist; if none is loaded, the screen has one expanded from its resource
 * arrays and saved, and either success answer fills the grid from the current playlist. Tapping a
 * track shows a wait dialog and starts an InfoRequest for its file: the request's listener records
 * some errors, and its result becomes the info dialog's text on the UI thread. The info fields,
 * trackInfoText and dialogs 2 and 3 are shared state written by the nested helper classes.
 */
package com.gartatix.islamicmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio player screen, the app's launcher: shows its playlist's tracks in a grid and, when a
 * track is tapped, that track's info.
 */
public class Audioplayer_1588605381_32ba5d22d9 extends Activity {

    /**
     * The same file name is used to load and to save, so a playlist expanded on one launch is
     * loaded on the next.
     */
    static final String PLAYLIST_FILENAME = "audioplayer_1588605381_32ba5d22d9.playlist";

    private static final String PLAYLIST_ID = "audioplayer_1588605381_32ba5d22d9";

    /**
     * TrackInfoRequestListener.onError sets this, and each new request clears it; a non-null value
     * when the result arrives selects the error toast.
     */
    String trackInfoError;

    String infoTitle;

    String infoArtist;

    String infoAlbum;

    String infoYear;

    String infoComment;

    String infoDescription;

    boolean showingTrackInfo;

    /**
     * The text of the info dialog, built by buildTrackInfoText from the info fields.
     */
    private String trackInfoText;

    private InfoRequest infoRequest;

    private TrackAdapter trackAdapter;

    /**
     * There is one receiver instance, so onDestroy unregisters the same object that onCreate
     * registered.
     */
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.audioplayer);

        final RecyclerView tracksView = findViewById(R.id.tracks);

        tracksView.setLayoutManager(new ColumnGridLayoutManager(this, 2));

        trackAdapter = new TrackAdapter();

        tracksView.setAdapter(trackAdapter);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(
                "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction(
                "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(
                "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request starts, because a local broadcast
        // sent while no receiver is registered is not delivered, so the answer would be lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1588605381_32ba5d22d9_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);

        super.onDestroy();
    }

    /**
     * Dialog 2 shows the track info, dialog 3 waits for it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        if (id == 2) {

            // Managed dialogs are built once per id and reused, so this message is read only when
            // dialog 2 is first built or after removeDialog(2).
            return new AlertDialog.Builder(this)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();

        } else if (id == 3) {

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.getting_track_info));

            return progressDialog;
        }

        // Other ids fall back to the Activity's default handling.
        return super.onCreateDialog(id);
    }

    /**
     * The playlist service had no saved playlist: expands one from the screen's arrays and has
     * it saved to the same file.
     */
    void expandPlaylist() {

        final Playlist playlist = new Playlist();
        playlist.id = PLAYLIST_ID;
        playlist.name = getString(R.string.playlist_name);
        Audioplayer_1588605381_32ba5d22d9_PlaylistManager.setCurrentPlaylist(playlist);

        final Intent intent = new Intent(
                "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.action.EXPAND",
                null, this, Audioplayer_1588605381_32ba5d22d9_PlaylistManager.class);
        // Only the resource ids of the four string arrays go into the intent, not the arrays
        // themselves.
        intent.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
        intent.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
        intent.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.track_descriptions);
        intent.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // This asks the service to write the expanded playlist to PLAYLIST_FILENAME, which the
        // next launch's load reads.
        intent.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    void showTracks() {

        // The adapter takes the playlist's list itself, and notifyDataSetChanged rebinds every
        // row.
        trackAdapter.tracks = Audioplayer_1588605381_32ba5d22d9_PlaylistManager.getCurrentPlaylist().tracks;
        trackAdapter.notifyDataSetChanged();
    }

    void showTrackInfo(AudioItem item) {

        // It is cleared first so that an error from an earlier request cannot turn this request's
        // result into the error toast.
        trackInfoError = null;

        // Dialog 3 is the wait dialog, and each of the three result paths removes it.
        showDialog(3);

        // The listener holds the activity and the tapped item, so the result is shown for that
        // item without reading any other state.
        infoRequest = new InfoRequest(item.file, new TrackInfoRequestListener(this, item));
        infoRequest.start();
    }

    /**
     * Called on the request's thread when it ends: shows the info of a tail read, the error
     * recorded for a failed read, or else the item's own title and description.
     */
    static void onInfoResult(final Audioplayer_1588605381_32ba5d22d9 activity, final AudioItem item,
                             InfoResult result) {

        // A tail read wins even if an error was recorded; otherwise a recorded error shows the
        // toast, and with neither the info comes from the item alone. The error branch needs
        // onError to have run before onResult.
        if (result.tail != null) {

            final TrackInfo trackInfo = TrackInfo.fromTail(result.tail);

            // The activity's dialogs and fields are changed on the UI thread, because this method
            // runs on the request's thread.
            activity.runOnUiThread(
                    () -> new TrackInfoDialogListener(activity, item).onInfoLoaded(trackInfo));

        } else if (activity.trackInfoError != null) {

            activity.runOnUiThread(new TrackInfoErrorTask(activity));

        } else {

            activity.runOnUiThread(new ItemInfoDialogTask(activity, item));
        }
    }

    /**
     * Builds the info dialog's text: one labelled line per info field that is not empty.
     */
    static void buildTrackInfoText(Audioplayer_1588605381_32ba5d22d9 activity) {

        final StringBuilder text = new StringBuilder();

        // With only title and description non-empty, the text is two formatted lines joined by one
        // newline, with none at the end.
        activity.appendInfoLine(text, R.string.info_title, activity.infoTitle);
        activity.appendInfoLine(text, R.string.info_artist, activity.infoArtist);
        activity.appendInfoLine(text, R.string.info_album, activity.infoAlbum);
        activity.appendInfoLine(text, R.string.info_year, activity.infoYear);
        activity.appendInfoLine(text, R.string.info_comment, activity.infoComment);
        activity.appendInfoLine(text, R.string.info_description, activity.infoDescription);

        activity.trackInfoText = text.toString();
    }

    static void clearInfoRequest(Audioplayer_1588605381_32ba5d22d9 activity) {

        activity.infoRequest = null;
    }

    /**
     * Drops the info dialog already built, so the next showDialog(2) builds it with the new text.
     */
    static void removeInfoDialog(Audioplayer_1588605381_32ba5d22d9 activity) {

        activity.removeDialog(2);
    }

    private void appendInfoLine(StringBuilder text, int labelResId, String value) {

        if (!TextUtils.isEmpty(value)) {

            // A newline goes only between lines, so the text never starts or ends with one.
            if (text.length() > 0) {

                text.append('\n');
            }

            // The label resource is a format string that takes the value as its argument.
            text.append(getString(labelResId, value));
        }
    }

    static final class TrackInfoRequestListener implements InfoRequest.ResultListener
    {
        final Audioplayer_1588605381_32ba5d22d9 audioplayer;

        final AudioItem item;


        TrackInfoRequestListener(Audioplayer_1588605381_32ba5d22d9 activity, AudioItem item)
        {
            audioplayer = activity;
            this.item = item;
        }

        @Override
        public final void onResult(InfoResult result)
        {
            onInfoResult(audioplayer, item, result);
        }

        @Override
        public final void onError(String error, int errorCode)
        {
            // Only codes -3 and -1 record the message; any other error leaves trackInfoError null,
            // so the result falls back to the item's own info.
            if ((errorCode == -3) || (errorCode == -1))
            {
                audioplayer.trackInfoError = error;
            }
        }
    }

    static final class TrackInfoDialogListener implements TrackInfoListener
    {
        final Audioplayer_1588605381_32ba5d22d9 audioplayer;

        final AudioItem item;


        TrackInfoDialogListener(Audioplayer_1588605381_32ba5d22d9 activity,
                                AudioItem item)
        {
            audioplayer = activity;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(TrackInfo audioItemInfo)
        {
            // The wait dialog is closed before the info dialog replaces it.
            audioplayer.removeDialog(3);

            clearInfoRequest(audioplayer);

            // Title and description always come from the playlist item, artist, album and year
            // from the tail when it parsed, and the comment is always empty.
            audioplayer.infoTitle = item.title;

            if (audioItemInfo != null)
            {
                audioplayer.infoArtist = audioItemInfo.artist;
                audioplayer.infoAlbum = audioItemInfo.album;
                audioplayer.infoYear = audioItemInfo.year;
            }
            else
            {
                // A null TrackInfo blanks these fields, so values from a previous track are not
                // shown.
                audioplayer.infoArtist = "";
                audioplayer.infoAlbum = "";
                audioplayer.infoYear = "";
            }

            audioplayer.infoComment = "";
            audioplayer.infoDescription = item.description;

            buildTrackInfoText(audioplayer);

            audioplayer.showingTrackInfo = true;

            // This must come before showDialog(2), or the dialog cached from an earlier tap would
            // show the old text.
            removeInfoDialog(audioplayer);

            audioplayer.showDialog(2);
        }
    }

    static final class ItemInfoDialogTask implements Runnable
    {
        final Audioplayer_1588605381_32ba5d22d9 audioplayer;

        final AudioItem item;


        ItemInfoDialogTask(Audioplayer_1588605381_32ba5d22d9 activity, AudioItem item)
        {
            audioplayer = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // The wait dialog and the request reference are cleared as in onInfoLoaded, then the
            // same fields are filled with every tail field blank.
            audioplayer.removeDialog(3);
            clearInfoRequest(audioplayer);
            // This call comes before the fields are filled here, while in TrackInfoDialogListener it comes
            // after.
            removeInfoDialog(audioplayer);

            audioplayer.infoTitle = item.title;
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
            audioplayer.infoComment = "";
            audioplayer.infoDescription = item.description;

            buildTrackInfoText(audioplayer);

            audioplayer.showingTrackInfo = true;

            audioplayer.showDialog(2);
        }
    }

    static final class TrackInfoErrorTask implements Runnable
    {
        final Audioplayer_1588605381_32ba5d22d9 audioplayer;


        TrackInfoErrorTask(Audioplayer_1588605381_32ba5d22d9 activity)
        {
            audioplayer = activity;
        }

        @Override
        public final void run()
        {
            // Only the wait dialog is closed; infoRequest stays set, and the info fields keep
            // their earlier values.
            audioplayer.removeDialog(3);
            Toast.makeText(audioplayer,
                    R.string
                            .unable_to_get_track_info,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Hears the screen's playlist service.
     */
    final class PlaylistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intent.getAction())) {

                // A missing playlist is built from the resources, and its PLAYLIST_EXPANDED answer
                // comes back here through the other branch to show the tracks.
                expandPlaylist();

            } else {

                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                showTracks();
            }
        }
    }

    /**
     * The grid's tracks; tapping one asks for its info.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {

            final AudioItem item = tracks.get(position);

            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // The listener is set on each bind, so a recycled view always opens the item now bound
            // to it.
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {

            return tracks.size();
        }
    }

    /**
     * One track's view in the grid: its title and description.
     */
    static final class TrackHolder extends RecyclerView.ViewHolder {

        final TextView title;

        final TextView description;

        TrackHolder(View itemView) {

            super(itemView);

            title = itemView.findViewById(R.id.track_title);
            description = itemView.findViewById(R.id.track_description);
        }
    }
}
