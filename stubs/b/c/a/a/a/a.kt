// Stand-in for an unknown downloader library (its name is obfuscated and not served here):
// UserInteractionDialog declares a field of this type but never assigns it, so these members are
// never reached; they do nothing.
package b.c.a.a.a

class a {
    /** Called when the dialog is dismissed. */
    fun a() {
    }

    /** Called with the dialog's pending URL when it is shown. */
    fun c(url: String, listener: Any?, flag: Boolean) {
    }
}
