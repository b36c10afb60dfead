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
                // Acts only while the activity reports its broadcast as registered; otherwise the
                // click is ignored.
                if (((BaseActivity) activity).isBroadcastRegistered()) {
                    BaseActivity a = (BaseActivity) activity;
                    // A caller-supplied clickListener takes precedence over the default onReady().
                    View.OnClickListener clickListener = a.clickListener;
                    if (clickListener != null) {
                        clickListener.onClick(view);
                    } else {
                        a.onReady();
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
