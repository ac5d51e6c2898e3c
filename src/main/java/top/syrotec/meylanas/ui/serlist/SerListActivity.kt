/*
 * Shows the server list in a RecyclerView backed by SerListRecyclerAdapter, with an
 * ItemTouchHelper built from SimpleItemTouchHelperCallback around that adapter handling touch
 * gestures. The MainViewModel is shared through the application object rather than created here,
 * and its updateListAction events decide whether one row or the whole list is redrawn. initView
 * must assign mainViewModel before calling initViewModel, which observes it and then starts the
 * service. Pull-to-refresh only hides the spinner.
 */
package top.syrotec.meylanas.ui.serlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import top.syrotec.meylanas.AngApplication
import top.syrotec.meylanas.R
import top.syrotec.meylanas.base.BaseVMBActivity
import top.syrotec.meylanas.databinding.ActivitySerlistBinding
import top.syrotec.meylanas.databinding.LayoutServerListBinding
import top.syrotec.meylanas.helper.SimpleItemTouchHelperCallback
import top.syrotec.meylanas.ui.main.MainViewModel

class SerListActivity : BaseVMBActivity<ActivitySerlistBinding, SerListViewModel>(ActivitySerlistBinding::inflate, SerListViewModel::class.java) {

    lateinit var serverListBinding: LayoutServerListBinding
    
    private val adapter by lazy { SerListRecyclerAdapter(this) }
    lateinit var mainViewModel: MainViewModel
    lateinit var itemTouchHelper: ItemTouchHelper

    override fun initView(savedInstanceState: Bundle?) {

        serverListBinding = LayoutServerListBinding.inflate(layoutInflater)
        // The !! throws if the application has no view model yet, so this activity depends on it
        // being set before launch.
        mainViewModel = (application as AngApplication).mainViewModel!!
        initViewModel()

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        itemTouchHelper = ItemTouchHelper(SimpleItemTouchHelperCallback(adapter))
        itemTouchHelper.attachToRecyclerView(recyclerView)

        swipeRefreshLayout.setOnRefreshListener {
            stopRefreshDelayed(swipeRefreshLayout)
        }
    }


    /**
     * Observing is tied to this activity's lifecycle, so updates stop when it is destroyed.
     */
    private fun initViewModel() {
        // A negative index means the whole list changed
        mainViewModel.updateListAction.observe(this@SerListActivity) { index ->
            if (index >= 0) {
                adapter.notifyItemChanged(index)
            } else {
                adapter.notifyDataSetChanged()
            }
        }
        // Runs on every initView, so each new instance of this activity calls startService again.
        mainViewModel.startService()
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, SerListActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * Stops the refresh indicator, and again after a delay.
         */
        fun stopRefreshDelayed(swipeRefreshLayout: SwipeRefreshLayout) {
            swipeRefreshLayout.isRefreshing = false
            // The second hide, posted to the main looper 2000 ms later, clears a spinner shown
            // again within that time.
            Handler(Looper.getMainLooper()).postDelayed({
                stopRefreshing(swipeRefreshLayout)
            }, 2000) // Stop after 2 seconds
        }

        private fun stopRefreshing(swipeRefreshLayout: SwipeRefreshLayout) {
            swipeRefreshLayout.isRefreshing = false
        }

    }
}
