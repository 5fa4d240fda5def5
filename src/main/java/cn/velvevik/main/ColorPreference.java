/*
 * Shows a swatch of the saved background color in a preference row and lets the user pick a new
 * one. onBindView reads the int stored under "BackColor", white when it is absent, and paints it
 * into a rounded drawable with a gray border. A click opens ColorPickerDialog seeded with that
 * color. The shared listener then recolors the same drawable and writes the choice back under that
 * key.
 */
package cn.velvevik.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.velvevik.bluedict.R;

public class ColorPreference extends Preference {
    private int color;
    private TextView colorView = null;
    private ColorPickerDialog.ColorSelectListener colorListener=new ColorPickerDialog.ColorSelectListener() {
        @Override
        public void onColorSelected(int c) {
            color=c;
            // A pick is recolored and saved only after onBindView has set colorView, because the
            // listener reuses the drawable that onBindView made.
            if (colorView!=null) {
                GradientDrawable gd=(GradientDrawable)colorView.getBackground();
                gd.setColor(c);
                persistInt(c);
            }
        }
    };

    public ColorPreference(Context ctx) {
        super(ctx);
    }

    public ColorPreference(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public ColorPreference(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    @Override
    public boolean isPersistent() { return false; }

    @Override
    protected void onBindView(View view){
        super.onBindView(view);
        SharedPreferences sharedPref= PreferenceManager.getDefaultSharedPreferences(getContext());
        color = sharedPref.getInt("BackColor", Color.WHITE);
        colorView = (TextView)view.findViewById(R.id.pref_current_color);
        GradientDrawable gd=new GradientDrawable();
        gd.setCornerRadius(5);
        gd.setStroke(2,0xffDDDDDD);
        gd.setColor(color);
        colorView.setBackgroundDrawable(gd);
    }

    @Override
    protected void onClick() {
        super.onClick();
        ColorPickerDialog cpd=new ColorPickerDialog(getContext(),color);
        cpd.setOnColorSelectListener(colorListener);
        cpd.show();
    }

    @Override
    protected boolean persistInt(int value) {
        // Writes straight to the editor under the fixed key even though isPersistent returns
        // false, and returns true without checking the commit result.
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("BackColor", value);
        editor.commit();
        return true;
    }
}
