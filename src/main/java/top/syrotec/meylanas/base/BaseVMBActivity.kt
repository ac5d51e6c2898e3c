/*
 * Base for screens that have a view binding and a view model. onCreate fixes the order: inflate
 * the binding, set its root as content, get the view model from ViewModelProvider, call initView,
 * then createObserve. Requests started in initView can finish before createObserve attaches
 * observers, but LiveData keeps its last value and hands it over when observed.
 */
package top.syrotec.meylanas.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding

/**
 * Sets the binding's root as the content view, creates the view model, then runs initView and
 * createObserve.
 */
abstract class BaseVMBActivity<VB : ViewBinding, VM : BaseViewModel>(
    private val inflate: (LayoutInflater) -> VB,
    private val vmClass: Class<VM>
) : AppCompatActivity() {

    lateinit var binding: VB
    val viewBinding: VB get() = binding
    lateinit var viewModel: VM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = inflate(layoutInflater)
        setContentView(binding.root)
        // ViewModelProvider keeps the instance in this activity's store, so a recreated activity
        // gets the same view model and its LiveData values.
        viewModel = ViewModelProvider(this).get(vmClass)
        initView(savedInstanceState)
        createObserve()
    }

    abstract fun initView(savedInstanceState: Bundle?)

    /**
     * Runs after initView. An observer added here also gets the value a LiveData already holds,
     * such as an earlier error.
     */
    open fun createObserve() {}

    /** The framework's lookup, typed as the screens use it: a missing id still gives null. */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id) as T
}
