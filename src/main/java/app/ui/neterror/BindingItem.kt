/*
 * A list row that owns its binding. createHolder inflates getLayoutRes through DataBindingUtil
 * into binding and wraps the binding's root in an ItemHolder for bind to fill.
 */
package app.ui.neterror

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

/** A list row of data T, drawn by the layout getLayoutRes through its binding B. */
abstract class BindingItem<T, B : ViewDataBinding>(@JvmField val data: T) {

    /**
     * Set by createHolder; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var binding: B

    abstract fun getLayoutRes(): Int

    abstract fun bind(holder: ItemHolder, position: Int)

    /** Inflates the row into parent's list and holds it. */
    fun createHolder(parent: ViewGroup): ItemHolder {
        binding = DataBindingUtil.inflate(LayoutInflater.from(parent.context), getLayoutRes(), parent, false)
        return ItemHolder(binding.root)
    }
}
