package cn.taldetix.pegasusinvest.ui.base;

import android.view.View;

import java.util.Objects;

/**
 * Click listener for BaseActivity; {@code kind} selects the action.
 */

public final class BaseActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final Object activity;

    public BaseActivityClickListener(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // Acts only when the activity's click throttle lets the action through; otherwise
                // the click is ignored.
                if (((BaseActivity) activity).canPerformAction()) {
                    BaseActivity a = (BaseActivity) activity;
                    // A caller-supplied clickListener takes precedence over the default onRightClick().
                    View.OnClickListener clickListener = a.clickListener;
                    if (clickListener != null) {
                        clickListener.onClick(view);
                    } else {
                        a.onRightClick();
                    }
                }
                break;
            case 1:
                Objects.requireNonNull((BaseActivity) activity);
                ((BaseActivity) activity).exit();
                break;
            default:
                // Any kind other than 0 or 1 throws a NullPointerException on click, not at
                // construction.
                throw null;
        }
    }
}
