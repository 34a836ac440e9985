/*
 * Shows a bottom-sheet prompt with four tappable areas. Two of them open an external page: a fixed
 * APK download address, or the store listing built from a string resource plus the package name.
 * The other two set the "key_skip" preference to true. Each tap goes through an
 * UnofficialDialogClickListener holding an action index, which calls one of the static bridge
 * methods here, and every handler ends by dismissing the dialog. Views are looked up in onCreate,
 * so the layout must contain all four ids. The stored Context is used both to launch intents and
 * to open preferences.
 */
package com.valtavo.lib.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.valtavo.lib.App;
import com.valtavo.lib.R;
import com.valtavo.lib.SettingPreferences;

public class UnofficialDialog extends BottomSheetDialog {

    private View downloadApk;

    private View downloadGooglePlay;

    private View skip;

    private View close;

    private Context context;

    public UnofficialDialog(@NonNull Context context) {

        // The theme is picked once, at construction, from App.alternativeTheme, so a later
        // change does not restyle a dialog that already exists.
        super(context, App.alternativeTheme ? R.style.UnofficialDialogTheme2 : R.style.UnofficialDialogTheme);

        this.context = context;
    }

    /**
     * These static methods are the entry points UnofficialDialogClickListener calls; they forward
     * to the private handlers, which the listener cannot reach directly.
     */
    public static void onDownloadGooglePlayClick(UnofficialDialog dialog, View view) {
        dialog.openGooglePlayPage(view);
    }

    public static void onSkipClick(UnofficialDialog dialog, View view) {
        dialog.skipDialog(view);
    }

    public static void onDownloadApkClick(UnofficialDialog dialog, View view) {
        dialog.openApkPage(view);
    }

    public static void onCloseClick(UnofficialDialog dialog, View view) {
        dialog.closeDialog(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before setContentView, because window features cannot
        // be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(com.valtavo.lib.R.layout.dialog_unofficial);

        // Full width and content height, with a transparent window background, so only the
        // layout's own drawing shows.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        getWindow().getAttributes().gravity =  Gravity.BOTTOM;

        // All four lookups must succeed; a missing id leaves a null view, and setting its listener
        // below throws.
        downloadApk = findViewById(R.id.frameDownloadApk);
        downloadGooglePlay = findViewById(R.id.frameDownloadGoogle);
        skip = findViewById(R.id.skip);

        close = findViewById(R.id.close);

        // The indices must match the switch in UnofficialDialogClickListener: 0 APK, 1 store, 2
        // skip, 3 close, and any other value also acts as close.
        downloadApk.setOnClickListener(new UnofficialDialogClickListener(this, 0));
        downloadGooglePlay.setOnClickListener(new UnofficialDialogClickListener(this, 1));
        skip.setOnClickListener(new UnofficialDialogClickListener(this, 2));
        close.setOnClickListener(new UnofficialDialogClickListener(this, 3));
    }

    private void openApkPage(View view) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/apk"));
            // If no app can handle the intent, nothing is launched but the dialog still closes.
            // Any exception is printed and likewise followed by dismiss.
            if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(browserIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dismiss();
    }

    private void openGooglePlayPage(View view) {
        try {
            // The URI is the google_play_dialog string with the package name appended to its end.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    context.getString(R.string.google_play_dialog) + context.getPackageName()));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dismiss();
    }

    private void skipDialog(View view) {
        // A new SettingPreferences is built for every tap. apply() writes the flag asynchronously,
        // so the dismiss does not wait for the disk.
        new SettingPreferences(context, new Gson())
                .prefs.edit().putBoolean("key_skip", true).apply();

        dismiss();
    }

    private void closeDialog(View view) {
        // Close writes the same "key_skip" flag as skip, so both paths leave identical stored
        // state.
        new SettingPreferences(context, new Gson())
                .prefs.edit().putBoolean("key_skip", true).apply();

        dismiss();
    }
}
