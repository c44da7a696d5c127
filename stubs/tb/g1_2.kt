// Replacement for a library class under its build-made name: the coroutine dispatchers.
package tb

import kotlinx.coroutines.Dispatchers

object g1_2 {
    fun c() = Dispatchers.IO
}
