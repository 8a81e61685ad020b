/*
 * Builds a three-column numeric keypad in code and keeps the typed PIN in a StringBuilder capped
 * at pinLength. The digit keys and the delete key route through onDigit or onDelete. These change
 * the buffer, redraw any attached IndicatorDots through updateDots, and then tell the listener:
 * onPinChange on every change, then onComplete when the length is reached or onEmpty when the last
 * digit goes. setPinLength and resetPinLockView clear the buffer and redraw the dots without
 * notifying the listener.
 */
package com.jallaza.pinlockview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Space;

import java.util.ArrayList;
import java.util.List;

/**
 * Keypad of the digits 1-9 and 0 and a delete key. Reports the typed PIN to a
 * {@link PinLockListener} and shows it on attached {@link IndicatorDots}.
 */
public class PinLockView extends GridLayout {

    /**
     * This holds only the ten digit keys, so setTextColor leaves the delete key alone.
     */
    private final List<Button> digitKeys = new ArrayList<>();
    private final StringBuilder pin = new StringBuilder();
    private final int buttonSize;
    private final int horizontalSpacing;
    private final int verticalSpacing;
    private final boolean vibrate;
    private int pinLength;
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinLockView);
        // The default length is 4, the same value IndicatorDots starts with.
        pinLength = a.getInt(R.styleable.PinLockView_plv_pinLength, 4);
        buttonSize = a.getDimensionPixelSize(R.styleable.PinLockView_plv_buttonSize,
                dimen(R.dimen.default_button_size));
        horizontalSpacing = a.getDimensionPixelSize(R.styleable.PinLockView_plv_horizontalSpacing,
                dimen(R.dimen.default_horizontal_spacing));
        verticalSpacing = a.getDimensionPixelSize(R.styleable.PinLockView_plv_verticalSpacing,
                dimen(R.dimen.default_vertical_spacing));
        vibrate = a.getBoolean(R.styleable.PinLockView_plv_vibrate, false);
        int textColor = a.getColor(R.styleable.PinLockView_plv_textColor, context.getColor(R.color.white));
        int textSize = a.getDimensionPixelSize(R.styleable.PinLockView_plv_textSize, dimen(R.dimen.default_text_size));
        ColorStateList buttonBackground = a.getColorStateList(R.styleable.PinLockView_plv_buttonBackgroundColor);
        boolean pressAnimation = a.getBoolean(R.styleable.PinLockView_plv_showButtonPressAnimation, true);
        int deleteDrawable = a.getResourceId(R.styleable.PinLockView_plv_deleteButtonDrawable, R.drawable.ic_delete);
        int deleteSize = a.getDimensionPixelSize(R.styleable.PinLockView_plv_deleteButtonSize,
                dimen(R.dimen.default_delete_button_size));
        boolean showDelete = a.getBoolean(R.styleable.PinLockView_plv_showDeleteButton, true);
        a.recycle();

        setColumnCount(3);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Runs digits 1 to 9 and then 0 (10 % 10). A Space is added before 0, so the grid reads
        // 1-2-3, 4-5-6, 7-8-9, blank-0-delete.
        for (int i = 1; i <= 10; i++) {
            final int digit = i % 10;
            if (digit == 0) addKey(new Space(context));
            Button key = (Button) inflater.inflate(R.layout.layout_number_item, this, false);
            key.setText(String.valueOf(digit));
            key.setTextColor(textColor);
            key.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (buttonBackground != null) key.setBackgroundTintList(buttonBackground);
            if (!pressAnimation) key.setStateListAnimator(null);
            // digit is final in each iteration, so every key's lambda keeps its own value.
            key.setOnClickListener(v -> onDigit(v, digit));
            digitKeys.add(key);
            addKey(key);
        }
        View delete = inflater.inflate(R.layout.layout_delete_item, this, false);
        ImageView image = delete.findViewById(R.id.image);
        image.setImageResource(deleteDrawable);
        image.getLayoutParams().width = deleteSize;
        image.getLayoutParams().height = deleteSize;
        // INVISIBLE rather than GONE keeps the delete key's cell taking up space in the last row.
        delete.setVisibility(showDelete ? VISIBLE : INVISIBLE);
        delete.setOnClickListener(this::onDelete);
        addKey(delete);
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        // Resetting drops a PIN that may be longer than the new length and passes the new length
        // on to the dots.
        resetPinLockView();
    }

    public void setTextColor(int color) {
        for (Button key : digitKeys) key.setTextColor(color);
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        // Pushes the current state at once, so dots attached mid-entry match the buffer.
        updateDots();
    }

    /** Clears the PIN and the dots, without calling the listener. */
    public void resetPinLockView() {
        pin.setLength(0);
        updateDots();
    }

    private void onDigit(View key, int digit) {
        // Keys pressed past the full length are ignored, with no feedback and no callbacks.
        if (pin.length() >= pinLength) return;
        feedback(key);
        pin.append(digit);
        // onPinChange comes before onComplete, so the listener sees the full PIN through both.
        pinChanged();
        // This fires only on the step that reaches pinLength. The buffer is kept, so further
        // digits are ignored until a delete or a reset.
        if (pin.length() == pinLength && listener != null) listener.onComplete(pin.toString());
    }

    private void onDelete(View key) {
        // Deleting from an empty PIN does nothing, so onEmpty fires once each time the PIN
        // empties.
        if (pin.length() == 0) return;
        feedback(key);
        pin.setLength(pin.length() - 1);
        pinChanged();
        // This follows the onPinChange(0, "") call made by pinChanged.
        if (pin.length() == 0 && listener != null) listener.onEmpty();
    }

    private void pinChanged() {
        updateDots();
        if (listener != null) listener.onPinChange(pin.length(), pin.toString());
    }

    private void updateDots() {
        if (indicatorDots != null) indicatorDots.update(pinLength, pin.length());
    }

    private void feedback(View key) {
        if (vibrate) key.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    private void addKey(View key) {
        LayoutParams params = new LayoutParams();
        params.width = buttonSize;
        params.height = buttonSize;
        // Half the spacing on each side puts neighbouring keys a full spacing apart. For example,
        // horizontalSpacing 20 gives 10 per side and a gap of 20, while an odd 15 rounds down to 7
        // per side and a gap of 14.
        params.setMargins(horizontalSpacing / 2, verticalSpacing / 2, horizontalSpacing / 2, verticalSpacing / 2);
        addView(key, params);
    }

    private int dimen(int id) {
        return getResources().getDimensionPixelSize(id);
    }
}
