/*
 * Shows a network error row in a list: bind sets the message only when it is non-empty, otherwise
 * leaving the view's existing text, and sends retry button clicks to the listener.
 */
package app.ui.neterror

import app.util.TextUtils

import com.ixtetec.device.R
import com.ixtetec.device.databinding.ItemNetErrorBinding

class NetErrorItem(msg:String,private val retryListener:OnRetryListener) : BindingItem<String, ItemNetErrorBinding>(msg){

    override fun getLayoutRes(): Int = R.layout.item_net_error

    override fun bind(holder: ItemHolder, position: Int) {
        if (TextUtils.isNotEmpty(data)){
            binding.tvText.text = data
        }
        binding.btnRetry.setOnClickListener { retryListener.onRetry() }
    }

    interface OnRetryListener{
        fun onRetry()
    }

}
