/*
 * Shows a single-choice list of audio entries, with optional header rows placed above the results
 * of a media store query, each row drawn as a radio button. Callers set the cursor manager, saved
 * URI, header cursor and sort order first, then call loadMedia, which builds the cursor,
 * preselects the row matching the saved URI, attaches the adapter and scrolls to it. A click marks
 * the row, maps its id to a URI and reports it to the pick listener. When a player is set, the
 * click also plays the entry and clears the checked row of the paired list.
 */
package mediapicker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.R;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class MediaListView extends ListView implements AdapterView.OnItemClickListener {


    /**
     * Binds each cursor row to an inflated row layout and draws the checked state from the
     * enclosing list's checkedPosition, so changing that field and refreshing the adapter redraws
     * the radio buttons.
     */
    public class MediaCursorAdapter extends CursorAdapter {

        public MediaCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            RadioButton radioButton = view.findViewById(R.id.radio_button_media);
            radioButton.setChecked(cursor.getPosition() == checkedPosition);
            // Full white text for the checked row and half-transparent white for the others;
            // onItemClick uses the same two colours.
            radioButton.setTextColor(cursor.getPosition() == checkedPosition ? 0xFFFFFFFF : 0x80FFFFFF);

            if (cursor.getPosition() == checkedPosition) {
                // Keeps the currently bound checked button; rows that are off screen are never
                // bound, so this can stay null.
                checkedButton = radioButton;
            }

            final String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
            radioButton.setText(title);

            // The separator is shown below the last built-in entry
            View separator = view.findViewById(R.id.media_separator);
            if (cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)) == SEPARATOR_ID) {
                separator.setVisibility(VISIBLE);
            } else {
                separator.setVisibility(GONE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.media_picker_row, parent, false);
        }
    }

    // Pseudo ids of the built-in entries that are not backed by the media store
    public static int DEFAULT_RINGTONE_ID = -89;
    public static int SILENT_ID = -90;

    /**
     * A header row with this id gets the visible separator below it.
     */
    public static int SEPARATOR_ID = -91;

    /**
     * Activity whose startManagingCursor takes the loaded cursor; it must be set before loadMedia,
     * which dereferences it.
     */
    public Activity cursorManager;
    public Cursor cursor;

    public String lastSelectedName;
    public Uri lastSelectedUri;
    public MediaPlayer mediaPlayer;
    public String nameColumn;
    public String sortOrder;

    public MediaPickListener pickListener;

    /**
     * Position within the merged cursor, header rows included; -1 means nothing is checked.
     */
    public int checkedPosition = -1;
    public RadioButton checkedButton;
    /**
     * Paired list whose checked row is cleared after a click in this list.
     */
    public MediaListView otherListView;
    public Uri baseUri;
    public Cursor headerCursor;
    public Uri savedUri;

    // Fills the header rows shown above the media query results.
    public abstract void fillCursor();

    public void setHeaderCursor(Cursor header) {
        headerCursor = header;
    }

    public void manageCursor(Cursor cursor) {
        cursorManager.startManagingCursor(cursor);
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void loadMedia(Uri uri, String nameColumn, String selection, int addHeaders, String[] projection, int[] itemIds) {

        this.nameColumn = nameColumn;

        // Capacity leaves room for _ID, which is appended when missing because bindView, the
        // preselect loop and onItemClick all read it.
        ArrayList<String> list = new ArrayList<>(projection.length + 1);
        list.addAll(Arrays.asList(projection));
        if (!list.contains(MediaStore.Audio.Media._ID)) {
            list.add(MediaStore.Audio.Media._ID);
        }

        // API 33 and later use the audio-specific media permission; older releases need the
        // general storage read permission.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;

        // Without the permission an empty cursor with the same columns is used
        Cursor mediaCursor = ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED ?
                getContext().getContentResolver().query(uri, list.toArray(new String[]{}), selection, null, sortOrder) :
                new MatrixCursor(list.toArray(new String[]{}));

        if (headerCursor != null) {
            // Header rows come first, so with three header rows the first media row sits at
            // position 3.
            cursor = new MergeCursor(new Cursor[]{headerCursor, mediaCursor});
        }
        else
            cursor = mediaCursor;

        manageCursor(cursor);
        baseUri = uri;

        // Preselect the saved entry unless the other list already holds the selection
        if (checkedPosition == -1 && (otherListView == null || otherListView.getCheckedPosition() == -1) && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

                // Built-in pseudo ids map to the default alarm URI or to bundled raw resources;
                // any other id is appended to the queried URI, e.g. id 42 gives uri/42.
                Uri addedUri = id == DEFAULT_RINGTONE_ID ? StopwatchUtils.getDefaultAlarmUri() : id == SILENT_ID ? Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.silent) :
                        id == SEPARATOR_ID ? Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.separator) :
                                Uri.withAppendedPath(uri, id + "");
                if (addedUri.equals(savedUri)) {
                    checkedPosition = cursor.getPosition();
                    break;
                }
            } while (cursor.moveToNext());
        }

        setAdapter(new MediaCursorAdapter(getContext(), cursor));

        setOnItemClickListener(this);

        scrollToChecked();

    }


    /**
     * Only clears the state; the caller must refresh the adapter so the rows redraw unchecked.
     */
    public void reset() {
        checkedPosition = -1;
        checkedButton = null;
    }


    public MediaListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Single choice matches the radio-button rows; onItemClick still tracks the checked row
        // itself.
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    public String getLastSelectedName() {
        return lastSelectedName;
    }

    public Uri getLastSelectedUri() {
        return lastSelectedUri;
    }


    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }


    public void scrollToChecked() {
        if (checkedPosition != -1) {
            // Posted so the visible range is measured after layout. With rows 0 to 9 visible, diff
            // is 4, so checked row 20 selects 16 and sits near the middle; checked row 2 clamps to
            // 0.
            post(() -> {
                int start = getFirstVisiblePosition();
                int diff = getLastVisiblePosition() - start;
                diff /= 2;

                int toPos = Math.max(0, checkedPosition - diff);
                setSelection(toPos);
            });

        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (checkedPosition != -1) {
            // Children are indexed from the first visible row; a null result means the old row is
            // off screen and will be rebound unchecked when it scrolls into view.
            View checkedView = parent.getChildAt(checkedPosition - parent.getFirstVisiblePosition());
            if (checkedView != null) {
                RadioButton radioButton = checkedView.findViewById(R.id.radio_button_media);
                radioButton.setChecked(false);
                radioButton.setTextColor(0x80FFFFFF);
            }
        }

        RadioButton radioButton = view.findViewById(R.id.radio_button_media);

        radioButton.setChecked(true);
        radioButton.setTextColor(0xFFFFFFFF);

        checkedPosition = position;

        cursor.moveToPosition(position);

        int nameColumnIndex = cursor.getColumnIndex(nameColumn);
        int idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);

        // The row is already drawn as checked, but without both columns no name or URI is stored
        // and nothing is reported or played.
        if (nameColumnIndex == -1 || idColumnIndex == -1)
            return;

        lastSelectedName = cursor.getString(nameColumnIndex);
        // The id parameter is replaced by the _ID column value, which carries the pseudo ids of
        // the header rows.
        id = cursor.getInt(idColumnIndex);

        lastSelectedUri = id == DEFAULT_RINGTONE_ID ? StopwatchUtils.getDefaultAlarmUri() :
                id == SILENT_ID ? Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.silent) :
                        id == SEPARATOR_ID ? Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.separator) :
                                Uri.withAppendedPath(baseUri, id + "");

        if (pickListener != null) {
            pickListener.onMediaPicked(lastSelectedUri, lastSelectedName);
        }

        MediaPlayer mediaPlayer = getMediaPlayer();
        if (mediaPlayer != null) {
            // Reset returns the shared player to the idle state so a new data source can be set
            // even while a previous preview is playing.
            mediaPlayer.reset();

            try {

                mediaPlayer.setDataSource(getContext(), getLastSelectedUri());
                // Prepares synchronously on the calling thread; any failure in setting up or
                // starting is only printed and the selection stays recorded.
                mediaPlayer.prepare();

                mediaPlayer.start();

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (otherListView != null) {
                if (otherListView.getCheckedPosition() != -1) {
                    otherListView.reset();
                    ((MediaCursorAdapter) otherListView.getAdapter()).notifyDataSetChanged();
                }
            }

        }
    }


    public void setCursorManager(Activity activity) {
        this.cursorManager = activity;
    }


    public void setMediaPickListener(MediaPickListener pickListener) {
        this.pickListener = pickListener;
    }

    public void setMediaPlayer(MediaPlayer player) {
        this.mediaPlayer = player;
    }

    public void setOtherListView(MediaListView otherListView) {
        this.otherListView = otherListView;
    }

    public void setSavedUri(Uri uri) {
        this.savedUri = uri;
    }


    public interface MediaPickListener {

        void onMediaPicked(Uri uri, String name);
    }


}
