package de.ixralio.lead2.util;

import android.app.AlertDialog;
import android.content.Context;

import de.ixralio.lead2.R;

/**
 * A list of titles; tapping one closes the dialog and runs the action at the same index.
 */
public class ListDialog {

    private final Context context;
    private final String[] titles;
    private final Runnable[] actions;

    public ListDialog(Context context, String[] titles, Runnable[] actions) {
        this.context = context;
        this.titles = titles;
        this.actions = actions;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setItems(titles, (dialog, which) -> actions[which].run())
                .show();
    }
}
