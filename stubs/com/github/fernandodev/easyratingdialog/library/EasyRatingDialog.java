// Stand-in for the rating-dialog library (not served here), written from this app's calls: onStart
// counts the app's launches, and once enough have passed showIfNeeded asks the user to rate the
// app. "Rate now" opens the app's store page; "Later" asks again after as many launches; "Never"
// stops asking.
package com.github.fernandodev.easyratingdialog.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class EasyRatingDialog {
    private static final int LAUNCHES_BEFORE_ASKING = 5;

    private final Context context;
    private final SharedPreferences preferences;

    public EasyRatingDialog(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("easy_rating_dialog", Context.MODE_PRIVATE);
    }

    public void onStart() {
        preferences.edit().putInt("launches", preferences.getInt("launches", 0) + 1).apply();
    }

    public void showIfNeeded() {
        if (preferences.getBoolean("done", false) || preferences.getInt("launches", 0) < LAUNCHES_BEFORE_ASKING) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    preferences.edit().putBoolean("done", true).apply();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                    context.startActivity(intent);
                })
                .setNeutralButton("Later", (dialog, which) -> preferences.edit().putInt("launches", 0).apply())
                .setNegativeButton("Never", (dialog, which) -> preferences.edit().putBoolean("done", true).apply())
                .show();
    }
}
