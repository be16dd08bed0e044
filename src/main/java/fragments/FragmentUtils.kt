package fragments

import androidx.fragment.app.FragmentManager

object FragmentUtils {
    /** Removes the fragment of that tag, now, if there is one. */
    fun removeByTag(manager: FragmentManager, tag: String) {
        val fragment = manager.findFragmentByTag(tag) ?: return
        // Runs now, even after state was saved; the removal may then be lost on restore.
        manager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
    }
}
