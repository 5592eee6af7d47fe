package co.zalratia.mirutalibrary.Behavior;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks that required fields are filled. validate takes pairs of (view, label) and keeps each
 * view's text in data, in argument order.
 */
public class Validator {

    public Object[] data;
    private final List<String> _missing = new ArrayList<String>();

    public boolean validate(Object... viewsAndLabels) {
        data = new Object[viewsAndLabels.length / 2];
        _missing.clear();
        for (int i = 0; i < data.length; i++) {
            String text = ((TextView) viewsAndLabels[2 * i]).getText().toString();
            data[i] = text;
            if (text.trim().length() == 0) _missing.add((String) viewsAndLabels[2 * i + 1]);
        }
        return _missing.isEmpty();
    }

    /**
     * Tells which fields of the last validate were empty.
     */
    public void promptError(Activity activity) {
        StringBuilder message = new StringBuilder("Los siguientes campos son obligatorios:");
        for (String label : _missing) message.append("\n- ").append(label);
        promptError(message.toString(), activity, false);
    }

    public static void promptError(String message, Activity activity, boolean finish) {
        prompt("Error", message, activity, finish);
    }

    /**
     * A dialog with an OK button; when finish is true, OK closes the activity.
     */
    public static void prompt(String title, String message, final Activity activity, final boolean finish) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finish) activity.finish();
                    }
                })
                .show();
    }
}
