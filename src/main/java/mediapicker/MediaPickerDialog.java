package mediapicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;
import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.MediaPicker.MediaSongsView;
import com.lansabex.stopwatch.R;

import dialog.AlertDialogBase;

/**
 * A dialog with a ringtone tab and a device-songs tab. Clicking an entry plays it, and the result
 * reaches mediaSelectListener only on OK.
 */
public class MediaPickerDialog extends AlertDialogBase {

    /**
     * This one player is shared by both lists, so starting a preview in one list replaces any
     * preview from the other.
     */
    public final MediaPlayer player = new MediaPlayer();
    public final MediaSongsView internalList;
    public final MediaSongsView songsList;

    public String selectedName;
    public Uri selectedUri;

    public MediaSelectListener mediaSelectListener;

    public boolean songsLoaded;

    public MediaPickerDialog(final Activity activity, int accentColor, final Uri alarmUri) {
        super(activity);

        LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mediaPickerRoot = factory.inflate(R.layout.media_picker_dialog, new LinearLayout(activity), false);

        setView(mediaPickerRoot);
        internalList = mediaPickerRoot.findViewById(R.id.media_picker_internal);
        songsList = mediaPickerRoot.findViewById(R.id.media_picker_songs);

        boolean isDarkColor = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);
        int commonColor = isDarkColor ? StopwatchUtils.colorBackground : StopwatchUtils.primaryTextColor;
        internalList.setBackgroundColor(commonColor);
        songsList.setBackgroundColor(commonColor);

        LinearLayout layout = mediaPickerRoot.findViewById(R.id.media_picker_layout);
        layout.setBackgroundColor(StopwatchUtils.colorBackground);

        internalList.setVisibility(View.VISIBLE);

        MediaListView.MediaPickListener pickListener = new MediaListView.MediaPickListener() {

            @Override
            public void onMediaPicked(Uri uri, String name) {
                selectedUri = uri;
                selectedName = name;
            }

        };

        // Each list clears the other when a row in it is clicked, so at most one selection is
        // shown.
        internalList.setOtherListView(songsList);
        songsList.setOtherListView(internalList);

        TabLayout tab = mediaPickerRoot.findViewById(R.id.tab_layout);

        tab.i(tab.D().n(R.drawable.baseline_notifications_24).q(getContext().getResources().getString(R.string.ringtone)));
        tab.i(tab.D().n(R.drawable.ic_music_note_24dp).q(getContext().getResources().getString(R.string.media)));

        int selectedTab = StopwatchUtils.isNotVeryDark(accentColor) ? Color.WHITE : Color.BLACK;

        tab.P(selectedTab, selectedTab);
        tab.setSelectedTabIndicatorColor(selectedTab);

        TabLayout.g_2 icon1 = tab.A(0);
        TabLayout.g_2 icon2 = tab.A(1);

        if (icon1 != null && icon1.f() != null) {
            icon1.f().setTint(selectedTab);
        }

        if (icon2 != null && icon2.f() != null) {
            icon2.f().setTint(selectedTab);
        }

        tab.setBackgroundColor(accentColor);

        tab.h(new TabLayout.d_2() {
            @Override
            public void c(TabLayout.g_2 tab) {
                tab.f().setTint(selectedTab);


            }

            @Override
            public void a(TabLayout.g_2 tab) {
            }

            @Override
            public void b(TabLayout.g_2 tab) {

                // Any preview that is playing stops before the visible list is switched.
                if (player != null) {
                    player.reset();
                }

                if (tab.h() == 0) {
                    // INVISIBLE rather than GONE keeps both lists in the layout while only one of
                    // them shows.
                    internalList.setVisibility(View.VISIBLE);
                    songsList.setVisibility(View.INVISIBLE);
                } else if (tab.h() == 1) {
                    internalList.setVisibility(View.INVISIBLE);
                    songsList.setVisibility(View.VISIBLE);
                    // Device songs are only queried the first time their tab is opened
                    if (!songsLoaded) {
                        songsList.setSavedUri(alarmUri);
                        songsList.setCursorManager(activity);
                        songsList.setSelectedUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                        songsList.setMediaPlayer(player);
                        songsList.setMediaPickListener(pickListener);
                        songsLoaded = true;
                    }
                }

                tab.f().setTint(selectedTab);


            }
        });

        // The internal list is set up immediately because it is the list shown first. Device songs
        // wait until their tab is opened.
        internalList.setSavedUri(alarmUri);
        internalList.setCursorManager(activity);
        internalList.fillCursor();
        internalList.setSelectedUri(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
        internalList.setMediaPlayer(player);
        internalList.setMediaPickListener(pickListener);

        setPositiveButton(activity.getString(R.string.ok_btn), (dialogInterface, i) -> {

            // The pick is delivered only on OK, and only if something was chosen and a listener is
            // set. Otherwise the dialog is cancelled.
            if (selectedUri != null && mediaSelectListener != null) {
                mediaSelectListener.onSelected(selectedName, selectedUri);
            } else {
                dialogInterface.cancel();
            }

        });

        setNegativeButton(activity.getString(R.string.cancel_btn), (dialogInterface, i) -> {

            // Cancel drops any pick made so far, even though the listeners on the lists have
            // already stored it.
            selectedName = null;
            selectedUri = null;

            dialogInterface.cancel();

        });

        if (getBackground() != null) {
            getBackground().setTint(commonColor);
        }

        // A released MediaPlayer cannot be used again, so previews stop working once the dialog
        // has been dismissed.
        setOnDismissListener(dialogInterface -> player.release());
    }

    @Override
    public void finalize() throws Throwable {
        player.release();
        super.finalize();
    }

    public void setOnMediaSelectedListener(MediaSelectListener listener) {
        this.mediaSelectListener = listener;
    }

    public interface MediaSelectListener {

        void onSelected(String name, Uri uri);
    }

}
