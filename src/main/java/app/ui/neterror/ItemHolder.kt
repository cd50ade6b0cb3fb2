package app.ui.neterror

import android.view.View

/** Holds a list row's view. */
class ItemHolder(@JvmField val itemView: View)
