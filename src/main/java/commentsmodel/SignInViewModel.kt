package commentsmodel

import androidx.lifecycle.ViewModel
import signin.SignInService

/** Signing in with the sign-in provider for the activity; tells while a sign-in runs. */
class SignInViewModel : ViewModel() {
    private var onProgress: ((Boolean) -> Unit)? = null
    private var running = false

    fun setOnSignInProgress(callback: (Boolean) -> Unit) {
        onProgress = callback
    }

    /** Starts a sign-in: progress true now, false when it finishes. */
    fun signIn() {
        // One sign-in at a time; a call while one runs does nothing.
        if (running) return
        running = true
        onProgress?.invoke(true)
        SignInService.signIn { finish() }
    }

    /** Drops a running sign-in. */
    fun cancel() = finish()

    private fun finish() {
        // Reports false only once: after cancel, the sign-in's own completion does nothing.
        if (!running) return
        running = false
        onProgress?.invoke(false)
    }
}
