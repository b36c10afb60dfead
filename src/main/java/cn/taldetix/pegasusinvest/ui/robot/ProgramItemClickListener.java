/*
 * Handles clicks on a ProgramAdapter row, with kind choosing the action: kind 0 reports an add
 * click, then selects this row, while kind 1 selects the row and reports it through
 * onItemSelected. Both write the adapter's shared selectedPosition and refresh the list.
 */
package cn.taldetix.pegasusinvest.ui.robot;

import android.view.View;

import cn.taldetix.pegasusinvest.ui.robot.MyRobotComposeFragment.ProgramAdapter;

public final class ProgramItemClickListener implements View.OnClickListener {
    public final int kind;
    public final int position;
    public final Object adapter;

    public ProgramItemClickListener(int kind, int position, Object adapter) {
        this.kind = kind;
        this.position = position;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // The listener may be null; the selection still moves to this row.
                ProgramAdapter.ProgramActionListener listener = ((ProgramAdapter) adapter).listener;
                if (listener != null) {
                    listener.onAddClick();
                }
                ((ProgramAdapter) adapter).selectedPosition = position;
                ((ProgramAdapter) adapter).notifyDataSetChanged();
                break;
            case 1:
                // Refreshes only when the selection changes, so a click on the already-selected
                // row skips the redraw but still reports the position.
                if (((ProgramAdapter) adapter).selectedPosition != position) {
                    ((ProgramAdapter) adapter).selectedPosition = position;
                    ((ProgramAdapter) adapter).notifyDataSetChanged();
                }
                ProgramAdapter.ProgramActionListener listener2 = ((ProgramAdapter) adapter).listener;
                if (listener2 != null) {
                    listener2.onItemSelected(position);
                    break;
                }
                break;
            default:
                throw null;
        }
    }
}
