package signin

import core.Dispatcher
import rs.lib.mp.event.ObservableValue

/**
 * Stand-in for the outside sign-in provider (the account service), which can't be had here. It
 * answers that nobody is signed in: a sign-in finishes, on the main thread, with no account.
 */
object SignInService {
    /** The signed-in account's name, null while nobody is signed in. */
    val account = ObservableValue<String?>(null)

    /** Starts a sign-in; [onFinish] gets the account, none here. */
    fun signIn(onFinish: (String?) -> Unit) {
        Dispatcher.main().post { onFinish(account.value) }
    }

    fun signOut() {
        account.value = null
    }
}
