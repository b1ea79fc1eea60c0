/*
 * Builds an alert dialog with two tabs that switch between a list of internal sounds and a list of
 * device songs. Both lists share one MediaPlayer and one pick listener, which stores the most
 * recently picked URI and name in the dialog. The internal list is configured during construction.
 * The songs list is configured only the first time its tab is selected. OK forwards the stored
 * pick to the select listener, Cancel clears it, and dismissing the dialog releases the player.
 */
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

public class MediaPickerDialog extends AlertDialogBase {

    /**
     * One player serves previews from both lists, so a tab switch can reset it and stop whichever
     * preview is playing.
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
        // Both lists and the dialog background get the same colour, chosen from the app's
        // background or primary text colour by the boolean result of chooseTextColors.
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

        // Pairing the lists both ways lets a click in either list clear the checked row in the
        // other.
        internalList.setOtherListView(songsList);
        songsList.setOtherListView(internalList);

        TabLayout tab = mediaPickerRoot.findViewById(R.id.tab_layout);

        tab.addTab(tab.newTab().setIcon(R.drawable.baseline_notifications_24).setText(getContext().getResources().getString(R.string.ringtone)));
        tab.addTab(tab.newTab().setIcon(R.drawable.ic_music_note_24dp).setText(getContext().getResources().getString(R.string.media)));

        // Tab text, indicator and icons all use white on an accent that is not very light and
        // black otherwise.
        int selectedTab = StopwatchUtils.isNotVeryLight(accentColor) ? Color.WHITE : Color.BLACK;

        tab.setTabTextColors(selectedTab, selectedTab);
        tab.setSelectedTabIndicatorColor(selectedTab);

        TabLayout.Tab icon1 = tab.getTabAt(0);
        TabLayout.Tab icon2 = tab.getTabAt(1);

        if (icon1 != null && icon1.getIcon() != null) {
            icon1.getIcon().setTint(selectedTab);
        }

        if (icon2 != null && icon2.getIcon() != null) {
            icon2.getIcon().setTint(selectedTab);
        }

        tab.setBackgroundColor(accentColor);

        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Icons are tinted again on every selection change so both tabs keep the same
                // colour.
                tab.getIcon().setTint(selectedTab);


            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                if (player != null) {
                    // Stops any preview before the other list is shown.
                    player.reset();
                }

                if (tab.getPosition() == 0) {
                    internalList.setVisibility(View.VISIBLE);
                    songsList.setVisibility(View.INVISIBLE);
                } else if (tab.getPosition() == 1) {
                    internalList.setVisibility(View.INVISIBLE);
                    songsList.setVisibility(View.VISIBLE);
                    // Device songs are only queried the first time their tab is opened
                    if (!songsLoaded) {
                        // Uses the same setup as the internal list, with the external audio URI,
                        // but without fillCursor.
                        songsList.setSavedUri(alarmUri);
                        songsList.setCursorManager(activity);
                        songsList.setSelectedUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                        songsList.setMediaPlayer(player);
                        songsList.setMediaPickListener(pickListener);
                        songsLoaded = true;
                    }
                }

                tab.getIcon().setTint(selectedTab);


            }
        });

        // Saved URI and cursor manager are set before fillCursor is called on the internal list.
        internalList.setSavedUri(alarmUri);
        internalList.setCursorManager(activity);
        internalList.fillCursor();
        internalList.setSelectedUri(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
        internalList.setMediaPlayer(player);
        internalList.setMediaPickListener(pickListener);

        setPositiveButton(activity.getString(R.string.ok_btn), (dialogInterface, i) -> {

            // Without a pick or without a listener, OK just cancels the dialog.
            if (selectedUri != null && mediaSelectListener != null) {
                mediaSelectListener.onSelected(selectedName, selectedUri);
            } else {
                dialogInterface.cancel();
            }

        });

        setNegativeButton(activity.getString(R.string.cancel_btn), (dialogInterface, i) -> {

            // Clearing the pick means a later OK press cannot forward the cancelled choice.
            selectedName = null;
            selectedUri = null;

            dialogInterface.cancel();

        });

        if (getBackground() != null) {
            getBackground().setTint(commonColor);
        }

        // The player is released once the dialog is dismissed, however the dismissal happens.
        setOnDismissListener(dialogInterface -> player.release());
    }

    @Override
    public void finalize() throws Throwable {
        // Releases the player again if the dialog object is garbage collected.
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
