/*
 * Ignores clicks for kind 0 or 1, and throws a NullPointerException on click for any other kind;
 * two shared instances cover both valid kinds.
 */
package cn.taldetix.pegasusinvest.ui.base;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    public final int kind;

    public NoOpClickListener(int kind) {
        this.kind = kind;
    }

    public static final NoOpClickListener NOOP_FIRST = new NoOpClickListener(0);
    public static final NoOpClickListener NOOP_SECOND = new NoOpClickListener(1);

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                break;
            case 1:
                break;
            default:
                throw null;
        }
    }
}
