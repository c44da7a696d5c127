// Replacement for a library class under its build-made name: a regular expression.
package rb

class o_2(pattern: String) {
    private val regex = Regex(pattern)

    fun j(input: CharSequence, replacement: String) = regex.replace(input, replacement)
}
