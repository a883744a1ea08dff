// Stand-in for the third-party multi-switch widget (obfuscated, not to be had): a RadioGroup of the layout's RadioButtons.
package multiswitch

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RadioGroup

class MultiSwitch(context: Context, attrs: AttributeSet?) : RadioGroup(context, attrs) {
    /** The listener: called with the index that the user picks. */
    var z: ((Int) -> Unit)? = null

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnClickListener { z?.invoke(indexOfChild(it)) }
    }

    /** Selects an option without calling [z]. */
    fun b(index: Int) = check(getChildAt(index).id)
}
