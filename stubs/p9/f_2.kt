// Stand-in for the push SDK's manager: the push service can't be had here, so it only keeps
// whether it was started and which aliases are bound, and tells each step to the listener.
package p9

import android.content.Context

class f_2 private constructor() {
    private var listener: c_2? = null
    var started = false
        private set
    val aliases = linkedSetOf<String>()

    fun o(context: Context) {
        started = true
        listener?.a("started for ${context.packageName}")
    }

    fun C(context: Context, listener: c_2) {
        this.listener = listener
        listener.a("listener set for ${context.packageName}")
    }

    fun d(context: Context, alias: String) {
        aliases.add(alias)
        listener?.a("bindAlias $alias")
    }

    fun L(context: Context, alias: String, flag: Boolean) {
        aliases.remove(alias)
        listener?.a("unBindAlias $alias $flag")
    }

    companion object {
        private val instance = f_2()

        fun j() = instance
    }
}
