// Replacement for a library class under its build-made name: the permission check.
package n0

import android.content.Context
import android.os.Process

object f_2 {
    fun d(context: Context, permission: String) =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
