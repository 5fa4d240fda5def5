/*
 * Wraps a ColorPickerView in an AlertDialog. Each change in the picker arrives through
 * onColorChanged and repaints only the new-colour swatch, while the old swatch keeps startColor.
 * The listener hears nothing until OK, which reads the picker's colour at that moment. Both
 * swatches are drawn plain until setColors switches them to blended painting.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;

import cn.velvevik.bluedict.R;

/**
 * Colour picker dialog around a ColorPickerView. Two swatches show the starting colour and the
 * picked one; OK hands the picked colour to the listener, Cancel drops it.
 */
public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {

    public interface ColorSelectListener {
        void onColorSelected(int color);
    }

    private ColorPickerView pickerView;
    private View oldColorView;
    private View newColorView;
    private ColorSelectListener listener = null;
    private int startColor;
    private boolean blend = false;
    private int backColor;
    private int alphaMask;

    public ColorPickerDialog(Context context, int color) {
        super(context);
        startColor = color;
        View v = LayoutInflater.from(context).inflate(R.layout.dlg_color_picker, null);
        pickerView = (ColorPickerView) v.findViewById(R.id.color_picker_view);
        oldColorView = v.findViewById(R.id.old_color_panel);
        newColorView = v.findViewById(R.id.new_color_panel);
        pickerView.setColor(color);
        pickerView.setOnColorChangedListener(this);
        setTitle(R.string.dialog_color_title);
        setView(v);
        setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener stays null unless one of the two setters ran; OK then only closes
                // the dialog.
                if (listener != null)
                    listener.onColorSelected(pickerView.getColor());
            }
        });
        // With a null click listener the button still dismisses the dialog, and nothing is
        // reported.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.dialog_button_cancel), (DialogInterface.OnClickListener) null);
        // This runs before any setColors call can, so both swatches start with the grey border and
        // the unblended fill.
        showColor(oldColorView, startColor);
        showColor(newColorView, color);
    }

    /**
     * The swatches are then drawn as the dictionary list draws a colour: the colour with its alpha
     * masked by alphaMask over backColor, bordered by the colour itself.
     */
    public void setColors(int backColor, int alphaMask) {
        this.backColor = backColor;
        this.alphaMask = alphaMask;
        blend = true;
        showColor(oldColorView, startColor);
        showColor(newColorView, pickerView.getColor());
    }

    /**
     * This and setOnColorSelectListener write the same field, so whichever runs last replaces the
     * other.
     */
    public void setColorSelectListener(ColorSelectListener l) {
        listener = l;
    }

    public void setOnColorSelectListener(ColorSelectListener l) {
        listener = l;
    }

    @Override
    public void onColorChanged(int color) {
        showColor(newColorView, color);
    }

    private void showColor(View v, int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(5);
        // The border takes the full colour while the fill is masked and then blended, so the edge
        // still shows the colour as picked.
        if (blend) {
            gd.setStroke(2, color);
            gd.setColor(DictManageFragment.blendColors(color & alphaMask, backColor));
        } else {
            gd.setStroke(2, 0xffDDDDDD);
            gd.setColor(color);
        }
        // Each call builds a new GradientDrawable and replaces the view's background with it.
        v.setBackgroundDrawable(gd);
    }
}
