// Stand-in for the push SDK's debug-log listener: it is told each step of the push manager.
package p9

interface c_2 {
    fun a(message: String?)
}
