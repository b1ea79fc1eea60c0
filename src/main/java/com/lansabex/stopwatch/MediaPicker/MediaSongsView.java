/*
 * Lists audio tracks sorted by title in ascending order, with three fixed rows from a hand-built
 * cursor placed above the query results. setSelectedUri and setSelectedUriWithQuery pass the
 * selected URI, an optional query, the row layout and the column-to-view arrays to the base
 * class's loadMedia.
 */
package com.lansabex.stopwatch.MediaPicker;

import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.AttributeSet;

import mediapicker.MediaListView;

import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaSongsView extends MediaListView implements android.widget.AdapterView.OnItemClickListener {

    /**
     * Only the title column is projected; viewIds holds one matching entry, the radio button.
     */
    public final String[] projection = new String[] { android.provider.MediaStore.Audio.Media.TITLE };

    public final int[] viewIds = new int[] { R.id.radio_button_media };

    // Fixed rows listed above the media query results
    @Override
    public void fillCursor() {
        // The columns are the projection plus _ID, sized one larger to fit it, so each fixed row
        // is added as title first, then id.
        List allColumns = new ArrayList(projection.length + 1);
        allColumns.addAll(Arrays.asList(projection));
        allColumns.add(android.provider.MediaStore.Audio.Media._ID);
        MatrixCursor cursor = new MatrixCursor((String[]) allColumns.toArray(new String[allColumns.size()]));
        cursor.newRow().add("Hybrid Timer beep").add(SILENT_ID);
        cursor.newRow().add("Hybrid Repeat beep").add(SEPARATOR_ID);
        // The third row shows whatever title StopwatchUtils returns for the current ringtone.
        cursor.newRow().add(StopwatchUtils.getRingtoneTitle(getContext())).add(DEFAULT_RINGTONE_ID);
        setHeaderCursor(cursor);
    }

    public MediaSongsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaSongsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSortOrder(android.provider.MediaStore.Audio.Media.TITLE + " ASC");
    }

    public void setSelectedUri(Uri uri) {
        // A null query is passed, so no extra filter text is applied.
        setSelectedUriWithQuery(uri, null);
    }

    public void setSelectedUriWithQuery(Uri uri, String query) {
        super.loadMedia(uri, android.provider.MediaStore.Audio.Media.TITLE, query, R.layout.media_picker_row, projection, viewIds);
    }
}
