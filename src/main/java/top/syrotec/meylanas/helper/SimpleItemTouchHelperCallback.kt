/*
 * Connects ItemTouchHelper gestures to the server list adapter: vertical drags reorder rows, and
 * swipes to either side remove them.
 */
package top.syrotec.meylanas.helper

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import top.syrotec.meylanas.ui.serlist.SerListRecyclerAdapter

/** Drag moves a row, swipe removes it. */
class SimpleItemTouchHelperCallback(private val adapter: SerListRecyclerAdapter) : ItemTouchHelper.SimpleCallback(
    ItemTouchHelper.UP or ItemTouchHelper.DOWN,
    ItemTouchHelper.START or ItemTouchHelper.END
) {
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        // Returning true tells ItemTouchHelper the move happened, so it keeps tracking the drag
        // from the new position.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onItemDismiss(viewHolder.adapterPosition)
    }
}
