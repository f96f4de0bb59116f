/*
 * Builds plain views in code. Each screen is a vertical, centred, padded column that starts with
 * the logo, and text lines and controls are appended to it in order. offline adds a message and a
 * Retry button, and pinForm adds the name, an instruction and the caller's PIN fields. scrolled
 * wraps a form in a ScrollView, and styleDialog colours the buttons of a dialog that is already
 * shown.
 */
package in.bravaro.workforce;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds the PIN form, the offline view and the dialog styling in the portal's colours.
 */
final class PortalUi {
    private PortalUi() { }
    private static LinearLayout column(Context context, int logo) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL); column.setGravity(Gravity.CENTER);
        // setPadding takes pixels, so this is 48 px on every side whatever the screen density.
        column.setPadding(48, 48, 48, 48);
        ImageView image = new ImageView(context); image.setImageResource(logo);
        column.addView(image); return column;
    }
    /**
     * Appends a centred TextView and returns it so the caller can change it further, as pinForm
     * does with the text size.
     */
    private static TextView text(LinearLayout column, String value, int color) {
        TextView view = new TextView(column.getContext()); view.setText(value);
        view.setTextColor(color); view.setGravity(Gravity.CENTER); column.addView(view);
        return view;
    }
    // Logo, offline message and a Retry button that runs retry.
    static LinearLayout offline(Context context, int logo, Runnable retry) {
        LinearLayout column = column(context, logo);
        text(column, "You are offline or the portal is unavailable.", Color.WHITE);
        Button button = new Button(context); button.setText("Retry");
        button.setTextColor(0xFF75052E); button.setBackgroundColor(Color.WHITE);
        button.setOnClickListener(v -> retry.run()); column.addView(button);
        return column;
    }
    // Logo, portal name, what to do, the PIN field, and the confirm field only in setup mode.
    static LinearLayout pinForm(Context context, EditText value, EditText confirm, boolean setup,
            String name, int logo) {
        LinearLayout column = column(context, logo);
        text(column, name, 0xFF75052E).setTextSize(20);
        text(column, setup ? "Set a 6-digit app PIN" : "Enter your app PIN", Color.DKGRAY);
        // The caller owns both EditText views; confirm is only touched when setup is true, so it
        // may be null in unlock mode.
        column.addView(value); if (setup) column.addView(confirm);
        return column;
    }
    static ScrollView scrolled(Context context, View form) {
        ScrollView view = new ScrollView(context); view.addView(form); return view;
    }
    // Call after show(): the buttons exist only then.
    static void styleDialog(Context context, AlertDialog dialog) {
        for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL }) {
            Button button = dialog.getButton(which);
            // getButton gives null for a button the dialog never set, such as the neutral one in
            // the update dialog, so those are skipped.
            if (button != null) button.setTextColor(0xFF75052E);
        }
    }
}
