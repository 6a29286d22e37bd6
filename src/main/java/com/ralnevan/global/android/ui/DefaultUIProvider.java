package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevan.global.android.RalnevanResource;

/**
 * Builds the plain views the SDK's native screens are made of, so that all of them share one look.
 * Ralnevan registers an instance with UIProviderRegistry at start; a game may register a subclass
 * that styles the pieces differently.
 */
public class DefaultUIProvider {

    private static final int PADDING_DP = 12;

    private static final int TITLE_SP = 20;

    /**
     * A vertical layout that fills the screen, with the title on top when one is given.
     */
    public LinearLayout createScreenLayout(Context context, String title) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                          ViewGroup.LayoutParams.MATCH_PARENT));
        int padding = dp(context, PADDING_DP);
        layout.setPadding(padding, padding, padding, padding);
        if (title != null) {
            TextView titleView = createText(context, title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_SP);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            layout.addView(titleView);
        }
        return layout;
    }

    public TextView createText(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        int padding = dp(context, PADDING_DP / 2);
        view.setPadding(0, padding, 0, padding);
        return view;
    }

    public Button createButton(Context context, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * A horizontal row for buttons, each taking an equal share of the width.
     */
    public LinearLayout createButtonRow(Context context, Button... buttons) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (Button button : buttons) {
            row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        return row;
    }

    /**
     * The text of the SDK string resource with this name, or "" when there is none.
     */
    public String getString(Context context, String name) {
        int id = RalnevanResource.getStringId(name);
        return id != 0 ? context.getString(id) : "";
    }

    public AlertDialog.Builder createDialogBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }

    protected static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                                               context.getResources().getDisplayMetrics());
    }
}
