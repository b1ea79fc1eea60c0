package com.lansabex.stopwatch;

/**
 * Row of ShareDialogAdapter and SingleChoiceAdapter: a title, an icon (0 for none), the checked
 * state the adapters draw and a passing highlight.
 */
public class ModeOption {
    private final CharSequence title;
    private final int iconRes;
    private boolean checked;
    private boolean highlighted;

    public ModeOption(CharSequence title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public CharSequence getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Marks the row a single-choice list starts with.
     */
    public void setSelected(boolean selected) {
        this.checked = selected;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
