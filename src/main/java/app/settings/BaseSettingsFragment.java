/*
 * Base preference fragment that runs the subclass's initPreferences from onCreate only when the
 * host activity is ready. It also hides list dividers and supplies default preference callbacks.
 * onCreate is final, so subclasses do their setup in initPreferences, and onCreatePreferences is
 * empty by default. Any activity that is not a BaseHostActivity counts as ready.
 */
package app.settings;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.ui.activity.BaseHostActivity;

/** Base fragment with preference utilities and activity readiness checks. */
public abstract class BaseSettingsFragment extends PreferenceFragmentCompat
    implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Holds the readiness result computed once in onCreate.
     */
    private boolean hostReady;

    public BaseSettingsFragment() {
        // The fragment instance is not retained across configuration changes, so it is rebuilt and
        // readiness is checked again.
        setRetainInstance(false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the host is not ready, the fragment is created with no preferences initialised.
        hostReady = isHostReady();
        if (hostReady) {
            initPreferences(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A transparent divider with zero height hides the separators between preference rows.
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        setDividerHeight(0);
        return view;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // No-op by default.
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects the new value, so a subclass that registers as a change listener
        // must override this or its changes are not saved.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false reports the click as not handled.
        return false;
    }

    protected abstract void initPreferences(Bundle savedInstanceState);

    private boolean isHostReady() {
        // instanceof is false when there is no activity, so that case also falls through to true.
        if (getActivity() instanceof BaseHostActivity) {
            BaseHostActivity<?> host = (BaseHostActivity<?>) getActivity();
            return host != null && host.isReady();
        }
        return true;
    }
}
