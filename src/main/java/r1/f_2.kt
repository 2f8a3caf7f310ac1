package r1

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import android.content.Context

/**
 * The survey screen's dialog builder under its short names, on material-dialogs'
 * [MaterialDialog.Builder]: title, message, positive button, its listener, show.
 */
@Suppress("ClassName", "FunctionName")
class f_2 private constructor(private val builder: MaterialDialog.Builder) {

    fun G(title: Int) = apply { builder.title(title) }

    fun h(message: Int) = apply { builder.content(message) }

    fun A(positiveText: Int) = apply { builder.positiveText(positiveText) }

    fun x(listener: (MaterialDialog, DialogAction) -> Unit) = apply { builder.onPositive { dialog, which -> listener(dialog, which) } }

    fun E(): MaterialDialog = builder.show()

    companion object {
        @JvmStatic
        fun e_2(context: Context) = f_2(MaterialDialog.Builder(context))
    }
}
