/*
 * Shows color swatches five per row, drawn by the inner SwatchView, above an edit button, all
 * inside a ScrollView. The swatch array comes from SharedPreferences when present and from the
 * timer_colors resource otherwise. selectedIndex is set by matching initialColor against saved
 * colors or by a tap. A tap reports the tapped color through the static listener and recolors the
 * button. The edit button opens a ColorPickerDialog for the selected swatch, writes the chosen
 * color into that array slot, saves the whole array as comma-separated decimals and redraws.
 * customColors and swatchColors point to the same array once SwatchView is built, so edits show up
 * on the next draw.
 */
package app.picker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.R;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

public class TimerColorFragment extends Fragment {

    /**
     * Static, so it holds the swatch view of the instance that most recently ran onCreateView;
     * onDestroyView clears it only when it belongs to this instance.
     */
    public static SwatchView colorView;
    public int initialColor;
    public static ColorListener listener;
    public MaterialButton colorButton;
    /**
     * -1 means no swatch is selected; the edit button stays hidden until a tap or a saved-color
     * match sets an index.
     */
    public int selectedIndex = -1;
    public int[] customColors;

    public static ColorListener getListener() {
        return listener;
    }

    public interface ColorListener {
        void onColorSelected(int color);
    }

    /**
     * The color goes into both the field and the arguments; the listener is static and shared, so
     * the latest call replaces it for every instance.
     */
    public static TimerColorFragment newInstance(int initialColor, ColorListener listener) {
        TimerColorFragment fragment = new TimerColorFragment();
        fragment.initialColor = initialColor;
        Bundle args = new Bundle();
        args.putInt("initialColor", initialColor);
        fragment.setArguments(args);
        TimerColorFragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Forwards to the static listener and then recolors the edit button; SwatchView calls it
        // on tap, after selectedIndex is updated, so the button appears at the first selection.
        ColorListener parentListener = new ColorListener() {
            @Override
            public void onColorSelected(int color) {
                getListener().onColorSelected(color);
                TimerColorFragment.this.updateButtonColor(color);
            }
        };
        ScrollView scrollView = new ScrollView(this.getContext());
        LinearLayout layout = new LinearLayout(this.getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout swatchLayout = new LinearLayout(this.getContext());
        swatchLayout.setLayoutParams(new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        swatchLayout.setGravity(Gravity.CENTER);
        swatchLayout.removeAllViews();

        // Arguments are kept when the system recreates a fragment, while the field set in
        // newInstance is not, so this restores the color after recreation.
        if (this.getArguments() != null) {
            initialColor = this.getArguments().getInt("initialColor", initialColor);
        }
        // When getActivity() returns null, customColors stays null and SwatchView receives null.
        if (this.getActivity() != null) {
            customColors = loadCustomColors();
        }
        // Passing customColors hands SwatchView the same array, which its constructor stores as
        // swatchColors.
        colorView = new SwatchView(this.getContext(), parentListener, customColors);
        colorView.setBackgroundColor(Color.TRANSPARENT);
        swatchLayout.addView(colorView);
        swatchLayout.setBackgroundColor(Color.TRANSPARENT);
        layout.addView(swatchLayout);
        if (this.getContext() != null) {
            colorButton = new MaterialButton(this.getContext());
            colorButton.setText(R.string.edit);
            ViewGroup.LayoutParams button_params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            colorButton.setLayoutParams(button_params);

            LinearLayout buttonLayout = new LinearLayout(this.getContext());
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            buttonLayout.addView(colorButton);
            layout.addView(buttonLayout);
            // Called once the button exists, because updateButtonColor dereferences colorButton.
            updateButtonColor(initialColor);
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens on the selected swatch's color and offers the resource
                    // colors as presets.
                    ColorPickerDialog dialog = ColorPickerDialog
                            .newBuilder()
                            .setColor(getSwatchColors()[getSelectedIndex()])
                            .setDialogId(0)
                            .setPresets(TimerColorFragment.this.getDefaultColors())
                            .create();
                    dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                        @Override
                        public void onDialogDismissed(int dialogId) {
                        }
                        @Override
                        public void onColorSelected(int dialogId, int color) {
                            // Writes into the shared array, so the swatch changes on the
                            // invalidate below. The new color is reported straight to the static
                            // listener, and the button is recolored here because parentListener is
                            // not involved.
                            TimerColorFragment.this.getCustomColors()[TimerColorFragment.this.getSelectedIndex()] = color;
                            saveCustomColors(TimerColorFragment.this.getCustomColors());
                            getListener().onColorSelected(color);
                            TimerColorFragment.this.getColorView().invalidate();
                            TimerColorFragment.this.updateButtonColor(color);
                        }
                    });
                    dialog.show(TimerColorFragment.this.getParentFragmentManager(), "color_picker");
                }
            });
        }
        scrollView.removeAllViews();
        scrollView.addView(layout);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        // Walks up from colorView toward this fragment's root; the static field is cleared only if
        // the view sits inside this fragment, so a view created by another instance stays.
        if (colorView != null) {
            ViewParent parent = colorView.getParent();
            while (parent != null && parent != getView()) {
                parent = parent.getParent();
            }
            if (parent != null) {
                colorView = null;
            }
        }
        super.onDestroyView();
    }

    /**
     * Needs a non-null activity, which onCreateView checks first. A missing key gives the resource
     * defaults, an empty stored string gives an empty array, and any entry that fails to parse
     * gives the defaults. Example: "-1,255" with initialColor 255 gives {-1, 255} and
     * selectedIndex 1. With several matches the last one wins; on the defaults path selectedIndex
     * is left unchanged.
     */
    public int[] loadCustomColors() {
        SharedPreferences prefs = this.getActivity().getSharedPreferences("timer_custom_colors", Context.MODE_PRIVATE);
        if (prefs.contains("timerColorsArray")) {
                String arrayString = prefs.getString("timerColorsArray", "");
                if (!arrayString.isEmpty()) {
                    String[] colorStrings = arrayString.split(",");
                    int[] savedColors = new int[colorStrings.length];
                    for (int i = 0; i < colorStrings.length; i++) {
                        try {
                            savedColors[i] = Integer.parseInt(colorStrings[i]);
                            if (initialColor == savedColors[i]) {
                                selectedIndex = i;
                            }
                        } catch (NumberFormatException e) {
                            return getDefaultColors();
                        }
                    }
                    return savedColors;
                }
                return new int[]{};
        }
        return getDefaultColors();
    }

    /**
     * Parses each string in R.array.timer_colors with Color.parseColor. If a string fails, the
     * array built so far is returned, with that entry and those after it left at 0. If obtaining
     * the array fails, an empty array is returned. The finally block recycles the TypedArray on
     * every path.
     */
    public int[] getDefaultColors() {
        TypedArray typedArray = null;
        Resources resources = getResources();
        int[] colors = new int[]{};
        try {
            typedArray = resources.obtainTypedArray(R.array.timer_colors);
            colors = new int[typedArray.length()];
            for (int i = 0; i < typedArray.length(); i++) {
                colors[i] = Color.parseColor(typedArray.getString(i));
            }
        } catch (Exception exception) {
            return colors;
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
        return colors;
    }

    /**
     * Stores decimal ints joined by commas, e.g. {-1, 255} becomes "-1,255". Does nothing when getActivity()
     * is null. apply() writes in the background.
     */
    public void saveCustomColors(int[] customColors) {
        if (this.getActivity() != null) {
            SharedPreferences sharedPref = this.getActivity().getSharedPreferences("timer_custom_colors", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            StringBuilder arrayBuilder = new StringBuilder();
            for (int i = 0; i < customColors.length; i++) {
                arrayBuilder.append(customColors[i]);
                if (i < customColors.length - 1) {
                    arrayBuilder.append(",");
                }
            }
            editor.putString("timerColorsArray", arrayBuilder.toString());
            editor.apply();
        }
    }

    /**
     * Text is white when StopwatchUtils.isNotVeryLight holds and black otherwise. INVISIBLE keeps the
     * button's layout space. colorButton must already exist.
     */
    public final void updateButtonColor(int newColor) {
        // With no selection there is no swatch to edit, so the button is hidden.
        if (getSelectedIndex() != -1) {
            colorButton.setBackgroundTintList(ColorStateList.valueOf(newColor));
            if (StopwatchUtils.isNotVeryLight(newColor)) {
                colorButton.setTextColor(Color.WHITE);
            } else {
                colorButton.setTextColor(Color.BLACK);
            }
            colorButton.setVisibility(View.VISIBLE);
        } else {
            colorButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Draws the swatches and turns taps into selections. colorCount and the size are fixed at
     * construction from the array length, and centers are filled in during drawing so indexAt can
     * hit-test them.
     */
    public class SwatchView extends View {

        public final Paint strokePaint;
        public Paint fillPaint, selectedPaint;
        public float radius = 0f;
        public float density = 0f;
        public float spacing = 0f;

        public int colorCount = 0;
        public PointF[] centers;
        public ColorListener listener;

        public SwatchView(Context context, ColorListener listener, int[] savedColors) {
            super(context);
            TimerColorFragment.this.setSwatchColors(savedColors);
            // Pixels per dp from the system display metrics, e.g. 480 dpi gives 3, so radius is 57
            // px and spacing 48 px.
            density = ((float) Resources.getSystem().getDisplayMetrics().densityDpi) / 160f;
            radius = 19 * density;
            spacing = 16 * density;
            this.listener = listener;
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The 2 px ring at alpha 70 is drawn at radius minus 1, so it lies just inside the
            // fill's edge.
            strokePaint.setStrokeWidth(2f);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setAlpha(70);
            selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            selectedPaint.setColor(Color.WHITE);

            colorCount = TimerColorFragment.this.getSwatchColors().length;
            // One PointF for each swatch, allocated up front so indexAt can read any index.
            centers = new PointF[colorCount];
            for (int i = 0; i < colorCount; i++) {
                centers[i] = new PointF();
            }
        }

        /**
         * Draws five swatches left to right, with centers 2*radius+spacing apart. Example with
         * radius 38 and spacing 32: cx runs 38, 146, 254, 362, 470 past startX. The selected one
         * gets a half-radius dot, white at alpha 100 on colors that are not very light and black
         * otherwise.
         */
        public void drawRow(android.graphics.Canvas canvas, float rowY, float startX, int indexOffset) {
            float cy = rowY + radius;
            float cx = startX + radius;
            float margin = spacing;
            for (int i = 0; i < 5; i++) {
                int globalIndex = indexOffset + i;
                fillPaint.setColor(TimerColorFragment.this.getSwatchColors()[globalIndex]);
                canvas.drawCircle(cx, cy, radius, fillPaint);
                canvas.drawCircle(cx, cy, radius - 1f, strokePaint);
                if (globalIndex <= colorCount - 1) {
                    centers[globalIndex].set(cx, cy);
                    if (globalIndex == TimerColorFragment.this.getSelectedIndex()) {
                        boolean isLight = StopwatchUtils.isNotVeryLight(TimerColorFragment.this.getSwatchColors()[TimerColorFragment.this.getSelectedIndex()]);
                        if (isLight) {
                            selectedPaint.setColor(Color.WHITE);
                        } else {
                            selectedPaint.setColor(Color.BLACK);
                        }
                        selectedPaint.setAlpha(100);
                        canvas.drawCircle(cx, cy, radius / 2.0f, selectedPaint);
                    }
                    cx += 2 * radius + margin;
                }
            }
        }

        /**
         * Like drawRow but for the last count swatches: no outline ring, and the selection dot
         * uses alpha 64.
         */
        public void drawPartialRow(android.graphics.Canvas canvas, int count, float rowY, float startX, int indexOffset) {
            float cy = rowY + radius;
            float cx = startX + radius;
            float margin = spacing;
            for (int i = 0; i < count; i++) {
                int globalIndex = indexOffset + i;
                fillPaint.setColor(TimerColorFragment.this.getSwatchColors()[globalIndex]);
                canvas.drawCircle(cx, cy, radius, fillPaint);
                if (globalIndex <= colorCount - 1) {
                    centers[globalIndex].set(cx, cy);
                    if (globalIndex == TimerColorFragment.this.getSelectedIndex()) {
                        selectedPaint.setColor(StopwatchUtils.isNotVeryLight(TimerColorFragment.this.getSwatchColors()[globalIndex]) ? Color.WHITE : Color.BLACK);
                        selectedPaint.setAlpha(64);
                        canvas.drawCircle(cx, cy, radius / 2.0f, selectedPaint);
                    }
                    cx += 2 * radius + margin;
                }
            }
        }

        /** Returns the swatch index for a touch point, or -1 if none. */
        public int indexAt(float x, float y) {
            // Returns the first swatch whose circle contains the point; with spacing above zero
            // the circles do not overlap, so at most one matches.
            for (int i = 0; i < colorCount; i++) {
                PointF c = centers[i];
                float dx = x - c.x;
                float dy = y - c.y;
                if (dx * dx + dy * dy <= radius * radius) return i;
            }
            return -1;
        }

        @Override
        public void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);

            int padLeft = getPaddingLeft();
            int padRight = getPaddingRight();
            int width = getWidth();
            float availableWidth = (float)(width - (padLeft + padRight));
            float startX = (float) getPaddingLeft();
            // Centers a five-swatch row. Example: availableWidth 600, radius 38, spacing 32 gives
            // 600-380-128 = 92, halved to 46 past the left padding.
            float x = startX + (availableWidth - 2 * radius * 5 - 4 * spacing) / 2f;
            float ySpacing = spacing;

            int count = colorCount;
            int fullRows = count / 5;
            int rem = count % 5;
            for (int row = 0; row < fullRows; row += 1) {
                drawRow(canvas, ySpacing, x, row * 5);
                // Each row sits 2*radius+spacing below the last, starting one spacing from the
                // top.
                ySpacing += 2 * radius + spacing;
            }

            if (rem != 0) {
                // Example: 12 colors leave rem 2, so actualWidth is 2*76+32 = 184 and partialRowX
                // is (600-184)/2 = 208.
                float actualWidth = rem * 2f * radius + (rem - 1) * spacing;
                float partialRowX = (availableWidth - actualWidth) / 2f;
                drawPartialRow(canvas, rem, ySpacing, partialRowX, fullRows * 5);
            }
            canvas.save();
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Size depends only on colorCount and ignores the measure specs. Example: 12 colors,
            // radius 38, spacing 32: width 380+128 = 508; 12/5 = 2 rows plus 1 partial gives 3, so
            // height is 228+64+64 = 356.
            float width    = 2 * radius * 5 + 4 * spacing;
            float totalHeight = colorCount / 5;
            if (colorCount % 5 != 0) {
                totalHeight += 1f;
            }
            float height = 2 * radius * totalHeight + 2 * spacing + (totalHeight - 1f) * spacing;
            setMeasuredDimension((int)width, (int)height);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            ViewParent p = this.getParent();
            int index = indexAt(event.getX(), event.getY());
            // Returning false for a touch outside every swatch means a gesture that starts there
            // is not delivered here again.
            if (index == -1) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // On touch down the ScrollView is kept from intercepting, so the tap is not
                    // taken for a scroll; a move allows it again so the list can still scroll.
                    p.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    p.requestDisallowInterceptTouchEvent(false);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // Selection happens on release, at the swatch under the finger at that moment,
                    // and goes through the listener passed in, which is parentListener.
                    TimerColorFragment.this.setSelectedIndex(index);
                    listener.onColorSelected(TimerColorFragment.this.getSwatchColors()[TimerColorFragment.this.getSelectedIndex()]);
                    invalidate();
                    break;
            }
            return true;
        }
    }

    public int[] getSwatchColors() {
        return swatchColors;
    }

    public void setSwatchColors(int[] swatchColors) {
        this.swatchColors = swatchColors;
    }

    /**
     * After SwatchView is constructed this is the same array as customColors, so edits to either
     * show in the other.
     */
    public int[] swatchColors;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int[] getCustomColors() {
        return customColors;
    }

    public SwatchView getColorView() {return colorView;}
}
