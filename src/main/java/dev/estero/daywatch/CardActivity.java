/*
 * The card-style page that Main and HandoffActivity both build in code: a body column of rounded
 * cards on the dark palette, with text lines and buttons sized in dp and sp.
 */
package dev.estero.daywatch;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Base of the screens built from cards; each subclass fills body in onCreate. */
abstract class CardActivity extends Activity {
    LinearLayout body;

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts dp to pixels with the screen density, rounding to the nearest pixel. For example,
     * 12 dp at density 2.75 gives 33 px.
     */
    int px(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    /**
     * Builds the page: body in a dark scroll view that fits inside the system bars, set as the
     * content. All content is added to body; the ScrollView takes only this one child.
     */
    ScrollView page() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF101212);
        scroll.setFitsSystemWindows(true);
        body = column(12);
        scroll.addView(body);
        setContentView(scroll);
        return scroll;
    }

    LinearLayout column(int padding) {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        value.setPadding(px(padding), px(padding), px(padding), px(padding));
        return value;
    }

    GradientDrawable shape(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(px(radius));
        return value;
    }

    void place(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = px(top);
        parent.addView(child, layout);
    }

    /**
     * Every card is added straight to body, so cards appear in the order the screen creates them.
     */
    LinearLayout card() {
        LinearLayout value = column(15);
        GradientDrawable background = shape(0xFF1C2020, 16);
        background.setStroke(px(1), 0xFF303635);
        value.setBackground(background);
        place(body, value, 14);
        return value;
    }

    /**
     * Adds a text line with a 5 dp top gap and returns it; size is in sp, so it scales with the
     * user's font setting.
     */
    TextView label(LinearLayout parent, String text, int sp, int color, boolean bold) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextSize(sp);
        value.setIncludeFontPadding(false);
        // Size 12 is used only for the upper-case section headings, which get extra letter
        // spacing.
        if (sp == 12) value.setLetterSpacing(0.12f);
        value.setTextColor(color);
        if (bold) value.setTypeface(Typeface.DEFAULT_BOLD);
        place(parent, value, 5);
        return value;
    }

    /**
     * Primary buttons get a bright fill with dark text, the others a grey fill with light text.
     * Both keep a 48 dp minimum height for touch.
     */
    Button button(String text, boolean primary) {
        Button value = new Button(this);
        value.setAllCaps(false);
        value.setText(text);
        value.setTextSize(15);
        value.setTypeface(Typeface.DEFAULT_BOLD);
        value.setGravity(Gravity.CENTER);
        value.setMinHeight(px(48));
        // setMinHeight is the TextView limit and setMinimumHeight the View limit; both are set so
        // neither lets the button shrink below 48 dp.
        value.setMinimumHeight(px(48));
        value.setPadding(px(12), px(10), px(12), px(10));
        value.setTextColor(primary ? 0xFF101212 : 0xFFF2F5EE);
        // With a null mask the ripple is clipped to the rounded shape, so the press effect keeps
        // the corners.
        value.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x33000000 : 0x33FFFFFF),
            shape(primary ? 0xFFCBFF49 : 0xFF303635, 12), null));
        return value;
    }
}
