package base

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import core.Logger

/**
 * A screen's fragment: its view from [doCreateView], the back button through [doBackPressed]
 * (true when handled; else the activity goes back), its end in [doDestroy], its options menu,
 * and the activity's title. [findView] finds views in the activity's layout.
 */
open class BaseFragment : Fragment() {
    private var logTag = "BaseFragment"

    /**
     * Registered with the fragment as lifecycle owner, the callback is active only while the
     * fragment is started and is removed when it is destroyed.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (doBackPressed()) return
            // Turned off before re-dispatching, or the dispatcher would call this callback again
            // in a loop. It stays off afterwards.
            isEnabled = false
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
    }

    /**
     * Final, so subclasses supply their view through doCreateView and the log line always runs.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.debug(logTag, "onCreateView")
        return doCreateView(inflater, container, savedInstanceState)
    }

    open fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null

    open fun doBackPressed(): Boolean = false

    open fun doDestroy() {
    }

    final override fun onDestroy() {
        Logger.debug(logTag, "onDestroy")
        // Subclass cleanup runs before the Fragment's own onDestroy.
        doDestroy()
        super.onDestroy()
    }

    fun setMenuEnabled(enabled: Boolean) {
        @Suppress("DEPRECATION")
        setHasOptionsMenu(enabled)
    }

    fun invalidateMenu() {
        requireActivity().invalidateOptionsMenu()
    }

    fun setTitle(title: String) {
        requireActivity().title = title
    }

    /** The screen's name in the log. */
    fun setLogTag(tag: String) {
        logTag = tag
    }

    /** A view of the activity's layout: a fragment that makes no view of its own finds its views there. */
    fun findView(id: Int): View = requireActivity().findViewById(id)

    /** The intent that started the activity. */
    fun getIntent(): Intent? = activity?.intent
}
