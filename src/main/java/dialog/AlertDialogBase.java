package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Dialog builder of the app. The setters used in chains return this type, so a chain started with
 * new AlertDialogBase(..) can be stored as one. The icon is kept so callers can tint it after
 * create(); the dialog shows the same drawable.
 */
public class AlertDialogBase extends MaterialAlertDialogBuilder {

    public Drawable icon;

    public AlertDialogBase(Context context) {
        super(context);
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public AlertDialogBase setIcon(int iconId) {
        icon = AppCompatResources.getDrawable(getContext(), iconId);
        super.setIcon(icon);
        return this;
    }

    @Override
    public AlertDialogBase setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public AlertDialogBase setView(View view) {
        super.setView(view);
        return this;
    }

    @Override
    public AlertDialogBase setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        super.setAdapter(adapter, listener);
        return this;
    }

    @Override
    public AlertDialogBase setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public AlertDialogBase setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    @Override
    public AlertDialogBase setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }
}
