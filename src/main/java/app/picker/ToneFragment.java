/*
 * Shows a panel for a timer's alert settings: four switches turn vibration and sound on or off for
 * the timer alert and for the repeat alert, and two buttons choose each alert's tone. The switch
 * states travel as a four-digit code and the two tone Uris as a one-element JSON array, and every
 * change sends both to the static ToneListener. onCreateView decodes the code, loads the Uris,
 * labels the buttons and picks icons, and the static applyColor can only reach its views after
 * that has run. Tone buttons pass a media-audio permission check before a MediaPickerDialog opens.
 */
package app.picker;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.R;

import mediapicker.MediaPickerDialog;

import org.json.JSONArray;
import org.json.JSONException;

public class ToneFragment extends Fragment {
    /**
     * Code given to newInstance; it is decoded once in onCreateView.
     */
    private int initialCode;
    private Uri timerUri;
    /**
     * The views are static so the static applyColor can reach them; they hold whatever the latest
     * onCreateView assigned.
     */
    private static MaterialSwitch vibrationSwitch;
    private static MaterialSwitch soundSwitch;
    // Four digits, "1" for on and "8" for off: vibration timer, sound timer, vibration repeat, sound repeat
    private String code;
    /**
     * Each flag is "1" or "8". Since neither digit is 0, joining the four and parsing them as an
     * int keeps all four digits, e.g. on, off, on, on gives "1811" and 1811.
     */
    private String vibrationTimer="8";
    private static Button repeatToneButton;
    private static Button timerToneButton;
    private String soundTimer="8";
    private String vibrationRepeat="8";
    private String soundRepeat="8";
    private Uri repeatUri;
    private static int selectedColor;
    /**
     * Drawable resource ids chosen by updateIcons and read by applyColor.
     */
    private static int timerIcon;
    private static int repeatIcon;
    private static int textColor;
    private static MaterialSwitch vibrationRepeatSwitch;
    private static MaterialSwitch soundRepeatSwitch;
    /**
     * JSON array text of the form [{"uriTimer":...,"uriRepeat":...}], written by saveUris and read
     * by loadUris.
     */
    private String savedUris;

    /**
     * Checked switches get full opacity and unchecked ones 0.3 alpha. A tone button takes the
     * colour at full alpha only when its sound switch is on, and is otherwise white at alpha 50 of
     * 255. Must run only after onCreateView has set the static views.
     */
    public static void applyColor(int color, Context context){
        selectedColor = color;
        // Text and icons are white when StopwatchUtils.isNotVeryLight(color) is true, and black
        // otherwise.
        if (StopwatchUtils.isNotVeryLight(color)) textColor = Color.WHITE;
        else textColor = Color.BLACK;
        TimerSettingsDialog.applySwitchTintWithFlag(vibrationSwitch, vibrationSwitch.isChecked(), color);
        TimerSettingsDialog.applySwitchTintWithFlag(soundSwitch, soundSwitch.isChecked(), color);
        TimerSettingsDialog.applySwitchTintWithFlag(vibrationRepeatSwitch, vibrationRepeatSwitch.isChecked(), color);
        TimerSettingsDialog.applySwitchTintWithFlag(soundRepeatSwitch, soundRepeatSwitch.isChecked(), color);
        vibrationSwitch.setAlpha(vibrationSwitch.isChecked() ? 1f : 0.3f);
        soundSwitch.setAlpha(soundSwitch.isChecked() ? 1f : 0.3f);
        vibrationRepeatSwitch.setAlpha(vibrationRepeatSwitch.isChecked() ? 1f : 0.3f);
        soundRepeatSwitch.setAlpha(soundRepeatSwitch.isChecked() ? 1f : 0.3f);
        if (soundSwitch.isChecked()) {
            timerToneButton.setBackgroundTintList(ColorStateList.valueOf(color));
            timerToneButton.getBackground().setAlpha(255);
        } else {
            timerToneButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            timerToneButton.getBackground().setAlpha(50);
        }

        if (soundRepeatSwitch.isChecked()) {
            repeatToneButton.setBackgroundTintList(ColorStateList.valueOf(color));
            repeatToneButton.getBackground().setAlpha(255);
        } else {
            repeatToneButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            repeatToneButton.getBackground().setAlpha(50);
        }
        timerToneButton.setTextColor(textColor);
        repeatToneButton.setTextColor(textColor);

        // The local Drawable shadows the static id field, so the id is read through the class
        // name.
        Drawable timerIcon = ContextCompat.getDrawable(context,ToneFragment.timerIcon);
        if(timerIcon!=null) {
            timerIcon=DrawableCompat.wrap(timerIcon);
            DrawableCompat.setTint(timerIcon, textColor);
        }
        Drawable repeatIcon = ContextCompat.getDrawable(context,ToneFragment.repeatIcon);
        if(repeatIcon!=null) {
            repeatIcon=DrawableCompat.wrap(repeatIcon);
            DrawableCompat.setTint(repeatIcon, textColor);
        }
        // One tinted arrow drawable is set as the end drawable on both buttons.
        Drawable arrow_drop_down = ContextCompat.getDrawable(context,R.drawable.ic_expand_more_24dp);
        if(arrow_drop_down!=null) {
            arrow_drop_down=DrawableCompat.wrap(arrow_drop_down);
            DrawableCompat.setTint(arrow_drop_down,textColor);
        }
        timerToneButton.setCompoundDrawablesWithIntrinsicBounds(timerIcon, null, arrow_drop_down, null);
        repeatToneButton.setCompoundDrawablesWithIntrinsicBounds(repeatIcon, null, arrow_drop_down, null);

    }

    /**
     * The listener and the colour go into static fields, so a later newInstance replaces them for
     * every instance; initialCode and savedUris stay per instance.
     */
    public static ToneFragment newInstance(int initialCode,
                                           ToneListener dialogListener,
                                           int color,String savedUris) {
        ToneFragment instance = new ToneFragment();
        instance.initialCode = initialCode;
        ToneFragment.selectedColor = color;
        instance.savedUris = savedUris;
        toneListener = dialogListener;
        return instance;
    }

    /**
     * Builds the JSON by joining the text of each Uri into a string, so a null Uri becomes the
     * text "null". On a JSONException the old savedUris is kept.
     */
    public void saveUris(){
        try {
            JSONArray timerArray = new JSONArray("[{\"uriTimer\":\""+timerUri+"\",\"uriRepeat\":\""+repeatUri+"\"}]");
            savedUris = timerArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first object. If the repeat entry fails to parse, timerUri has already
     * changed while repeatUri keeps its previous value.
     */
    public void loadUris(String jsString){
        try {
            JSONArray timerArray = new JSONArray(jsString);
            timerUri = Uri.parse(timerArray.getJSONObject(0).getString("uriTimer"));
            repeatUri = Uri.parse(timerArray.getJSONObject(0).getString("uriRepeat"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the picker preselected on repeatUri and stores the choice as the repeat tone: button
     * text, repeatUri and savedUris, then it notifies the listener and refreshes the icons. The
     * repeat button reaches this through onToneClicked(true).
     */
    private void openTimerPicker() {
        MediaPickerDialog pickerDialog = new MediaPickerDialog(requireActivity(), selectedColor, repeatUri);
        pickerDialog.setOnMediaSelectedListener(new MediaPickerDialog.MediaSelectListener() {
            @Override
            public void onSelected(String name, Uri path) {
                repeatToneButton.setText(name);
                repeatUri=path;
                saveUris();
                // The listener gets the current switch code together with the new Uris.
                toneListener.onSelected(Integer.parseInt(code),savedUris);
                updateIcons(getContext(),timerUri,repeatUri);


            }
        });
        pickerDialog.show();
    }
    public void updateIcons(Context context, Uri timerUri,Uri repeatUri){
        Uri TIMER_BEEP = Uri.parse("android.resource://"  + getContext().getPackageName() + "/" + R.raw.beep);
        Uri REPEAT_BEEP = Uri.parse("android.resource://"  + getContext().getPackageName() + "/" + R.raw.alarm);
        // The path segments are read only after scheme and authority match, because && stops at
        // the first false term.
        boolean isMediaTimer = ContentResolver.SCHEME_CONTENT.equals(timerUri.getScheme()) &&
                MediaStore.AUTHORITY.equals(timerUri.getAuthority()) && "internal".equals(timerUri.getPathSegments().get(0)) && "audio".equals(timerUri.getPathSegments().get(1));
        boolean isMediaRepeat = ContentResolver.SCHEME_CONTENT.equals(repeatUri.getScheme()) &&
                MediaStore.AUTHORITY.equals(repeatUri.getAuthority()) && "internal".equals(repeatUri.getPathSegments().get(0)) && "audio".equals(repeatUri.getPathSegments().get(1));
        if(timerUri.equals(TIMER_BEEP) || timerUri.equals(REPEAT_BEEP))
            isMediaTimer = true;
        if(repeatUri.equals(TIMER_BEEP) || repeatUri.equals(REPEAT_BEEP))
            isMediaRepeat = true;
        timerIcon = isMediaTimer?R.drawable.baseline_notifications_24:R.drawable.ic_music_note_24dp;
        repeatIcon = isMediaRepeat?R.drawable.baseline_notifications_24:R.drawable.ic_music_note_24dp;
        applyColor(selectedColor,getContext());
    }
    /**
     * Either raw beep is named by ringtoneTag rather than by a ringtone title, so the alarm
     * resource on the timer button still reads "Hybrid Timer beep". Other Uris that
     * RingtoneManager resolves show their title. When uri is null or no Ringtone comes back, the
     * matching field is reset to that tag's beep, which gives updateIcons a non-null Uri to
     * inspect.
     */
    public void updateToneLabel(Button button,Uri uri,String ringtoneTag) {

        Uri TIMER_BEEP = Uri.parse("android.resource://"  + getContext().getPackageName() + "/" + R.raw.beep);
        Uri REPEAT_BEEP = Uri.parse("android.resource://"  + getContext().getPackageName() + "/" + R.raw.alarm);
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(),uri );
            if (ringtone != null && uri != null) {
                if(TIMER_BEEP.equals(uri) || REPEAT_BEEP.equals(uri)) {
                    if (ringtoneTag.equals("timerAlarm")) button.setText("Hybrid Timer beep");
                    else if (ringtoneTag.equals("repeatAlarm")) button.setText("Hybrid Repeat beep");
                }
                else {
                    button.setText(ringtone.getTitle(getContext()));
                }
            }
            else {
               if(ringtoneTag.equals("timerAlarm")){
                   timerUri = TIMER_BEEP;
                   button.setText("Hybrid Timer beep");
               }
               else if(ringtoneTag.equals("repeatAlarm")) {
                   repeatUri = REPEAT_BEEP;
                   button.setText("Hybrid Repeat beep");
               }
            }
    }

    /**
     * Opens the picker preselected on timerUri and stores the choice as the timer tone. The timer
     * button reaches this through onToneClicked(false), so each button ends up changing its own
     * tone.
     */
    private void openRepeatPicker() {
        MediaPickerDialog pickerDialog = new MediaPickerDialog(requireActivity(), selectedColor, timerUri);
        pickerDialog.setOnMediaSelectedListener(new MediaPickerDialog.MediaSelectListener() {
            @Override
            public void onSelected(String name, Uri path) {
                timerToneButton.setText(name);
                timerUri=path;
                saveUris();
                toneListener.onSelected(Integer.parseInt(code),savedUris);
                updateIcons(getContext(),timerUri,repeatUri);
            }
        });
        pickerDialog.show();

    }


    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created. A grant opens no picker, so the user taps the button again; a
     * denial shows the settings dialog.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted) {
                    showPermissionDeniedDialog();
                }
            });

    /**
     * Explains that reading audio needs permission, and OK opens this app's page in the system
     * settings where it can be granted.
     */
    private void showPermissionDeniedDialog() {
        if (getContext() == null) return;
        int p = StopwatchUtils.colorPrimary;
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getContext());
        dialogBuilder.setTitle("Permission required");
        Drawable icon = AppCompatResources.getDrawable(getContext(), R.drawable.baseline_notifications_24);
        if (icon != null) {
            DrawableCompat.setTint(DrawableCompat.wrap(icon), p);
        }
        dialogBuilder.setIcon(icon);
        dialogBuilder.setMessage("This app requires permission to read audio files. Please grant this permission in Settings.");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getContext() != null) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // The OK button is looked up after show(), once the dialog has built its buttons.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setTextColor(p);
    }


    /**
     * API 33 and later ask for READ_MEDIA_AUDIO and older versions for READ_EXTERNAL_STORAGE. When
     * the permission is granted the picker opens at once. When the system says a rationale should
     * be shown, the settings dialog appears instead of a request; otherwise the request is
     * launched.
     */
    public void onToneClicked(boolean isTimer) {
        String permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_AUDIO;
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        if (ContextCompat.checkSelfPermission(getContext(),permission) == PackageManager.PERMISSION_GRANTED) {
            if (isTimer)
                openTimerPicker();
            else openRepeatPicker();
        } else {
            if (shouldShowRequestPermissionRationale(permission)) {
                showPermissionDeniedDialog();
            } else {
                permissionLauncher.launch(permission);
            }

        }
    }

    /**
     * Set by newInstance; each switch change and each picked tone calls it with the code as an int
     * and the current savedUris.
     */
    private static ToneListener toneListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tone_picker_fragment,container, false);
        vibrationSwitch = view.findViewById(R.id.vibration_switch);
        soundSwitch = view.findViewById(R.id.sound_switch);
        vibrationRepeatSwitch = view.findViewById(R.id.vibration_switch_repeat);
        soundRepeatSwitch = view.findViewById(R.id.sound_switch_repeat);
        if(getContext()!=null) {
            vibrationSwitch.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(),R.drawable.ic_vibration_24dp), null, null, null);
            soundSwitch.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(),R.drawable.ic_volume_up_24dp), null, null, null);
            vibrationRepeatSwitch.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(),R.drawable.ic_vibration_24dp), null, null, null);
            soundRepeatSwitch.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(),R.drawable.ic_volume_up_24dp), null, null, null);
        }
        // A code shorter than four characters, such as 0, falls back to 1111 with all four alerts
        // on. Longer codes use only their first four characters.
        code = String.valueOf(initialCode);
        if (code.length() < 4) {
            code = String.valueOf(1111);
            vibrationTimer = "1";
            soundTimer = "1";
            vibrationRepeat = "1";
            soundRepeat = "1";
        } else {
            vibrationTimer = code.substring(0, 1);
            soundTimer = code.substring(1, 2);
            vibrationRepeat = code.substring(2, 3);
            soundRepeat = code.substring(3, 4);
        }
        // Only "1" turns a switch on; any other character leaves it off. The switches are set
        // before their listeners are attached, so no callback fires during setup.
        vibrationSwitch.setChecked(vibrationTimer.equals("1"));
        soundSwitch.setChecked(soundTimer.equals("1"));
        vibrationRepeatSwitch.setChecked(vibrationRepeat.equals("1"));
        soundRepeatSwitch.setChecked(soundRepeat.equals("1"));

        // Each listener changes its own flag and rebuilds the code from all four, e.g. turning
        // timer sound off from 1111 gives "1811" and sends 1811.
        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    vibrationTimer ="1";
                else vibrationTimer ="8";
                code = vibrationTimer + soundTimer + vibrationRepeat + soundRepeat;
                toneListener.onSelected(Integer.valueOf(code),savedUris);
            }
        });
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    soundTimer ="1";
                else soundTimer ="8";
                code = vibrationTimer + soundTimer + vibrationRepeat + soundRepeat;
                toneListener.onSelected(Integer.parseInt(code),savedUris);
            }
        });
        vibrationRepeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    vibrationRepeat ="1";
                else vibrationRepeat ="8";
                code = vibrationTimer + soundTimer + vibrationRepeat + soundRepeat;
                toneListener.onSelected(Integer.parseInt(code),savedUris);
            }
        });
        soundRepeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    soundRepeat ="1";
                else soundRepeat ="8";
                code = vibrationTimer + soundTimer + vibrationRepeat + soundRepeat;
                toneListener.onSelected(Integer.parseInt(code),savedUris);
            }
        });

        timerToneButton = view.findViewById(R.id.timer_tone);
        repeatToneButton = view.findViewById(R.id.repeat_tone);


        // Uris load before the labels are set. With no saved JSON both stay null, and
        // updateToneLabel replaces them with the app's beeps.
        if(savedUris!=null)
            loadUris(savedUris);
        updateToneLabel(timerToneButton,timerUri,"timerAlarm");
        updateToneLabel(repeatToneButton,repeatUri,"repeatAlarm");
        updateIcons(getContext(),timerUri,repeatUri);
        // The timer button passes false and the repeat button true, because false opens the picker
        // that writes timerUri.
        timerToneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToneClicked(false);
            }
        });
        repeatToneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToneClicked(true);
            }
        });
        // Colour is applied last so the icons chosen by updateIcons and the restored switch states
        // are tinted.
        applyColor(selectedColor,getContext());
        return view;
    }

    /**
     * Receives the four-digit switch code and the JSON text holding both tone Uris.
     */
    public interface ToneListener {
        void onSelected(int code, String savedUris);
    }
}
