/*
 * Adapter that shows the shared server list. It reads mainViewModel.serversCache through the
 * activity on each access. Drags and swipes first change the view model, then notify the
 * RecyclerView.
 */
package top.syrotec.meylanas.ui.serlist

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import top.syrotec.meylanas.databinding.LayoutServerListBinding
import top.syrotec.meylanas.util.MmkvManager

/** The rows of mainViewModel.serversCache: remarks, address and the last delay. */
class SerListRecyclerAdapter(private val activity: SerListActivity) :
    RecyclerView.Adapter<SerListRecyclerAdapter.ViewHolder>() {

    class ViewHolder(val binding: LayoutServerListBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * A getter, so each call sees the list as it is now, not as it was when the adapter was made.
     */
    private val servers get() = activity.mainViewModel.serversCache

    override fun getItemCount() = servers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutServerListBinding.inflate(activity.layoutInflater))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val server = servers[position]
        val outbound = server.config.proxyOutbound
        holder.binding.remarks.text = server.config.remarks
        holder.binding.address.text = "${outbound?.serverAddress}:${outbound?.serverPort}"
        val delay = MmkvManager.decodeServerTestDelay(server.guid)
        // Example: 120 shows "120ms", -1 shows the timeout text, and 0 (never tested) leaves the
        // field blank.
        holder.binding.delay.text = if (delay < 0) "超时" else if (delay > 0) "${delay}ms" else ""
    }

    fun onItemMove(fromPosition: Int, toPosition: Int) {
        activity.mainViewModel.moveServer(fromPosition, toPosition)
        // The view model changes first, so rows rebound after the notification read the new order.
        notifyItemMoved(fromPosition, toPosition)
    }

    fun onItemDismiss(position: Int) {
        // The guid is read before removal; once the server is removed, this position holds a
        // different server.
        activity.mainViewModel.removeServer(servers[position].guid)
        notifyItemRemoved(position)
    }
}
