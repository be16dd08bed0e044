/*
 * Walks the user through granting foreground and background location permission using AlertDialogs
 * and reports an integer outcome through resultSignal. requestBackgroundLocation is the entry
 * point. On R and later, a foreground permission dialog comes first when location is not held, and
 * a grant there leads into the background-settings dialog. Below R it finishes at once if
 * background access is already granted; otherwise it shows a rationale dialog before requesting
 * the background permissions. Outcomes go through finish, which stores the code that getResult
 * returns. setRationale and setRemindMeLater must be called before requestBackgroundLocation
 * because the dialogs read them when they are built.
 */
package app.host

import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import compat.PermissionCompat
import core.AppContext
import app.util.UrlOpener
import geo.LocationPermissions
import locale.FeatureFlags
import permission.PermissionCallback
import permission.PermissionController
import rs.lib.mp.event.Signal
import yo.app.R
import yo.lib.mp.model.YoModel

class LocationPermissionDialogs (private val permissionController: PermissionController, private val requestCode: Int) {
    /**
     * Starts true to match the checkbox's initial checked state; only the "Remind Me Later"
     * checkbox listener changes it, and callers read it afterwards.
     */
    var remindChecked = true
    private var remindMeLater = false
    private var rationale: String? = null
    private var result = 0
    /**
     * Dispatched with no payload by finish, so listeners must call getResult to learn the outcome.
     */
    var resultSignal = Signal<Any?>()
    private var finished = false

    /**
     * Set only after a foreground grant in showLocationPermissionDialog, so the background dialog
     * that follows leaves out the rationale it would otherwise prepend.
     */
    private var locationGranted = false

    /**
     * Builds the explanation placed in the background_info view and adds the ads sentence only
     * when the license is free.
     */
    private val buildRationaleText: String
	get() {
		var text = FeatureFlags.get(
            "YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.",
		)
		if (YoModel.licenseManager.isFree) {
            text +=
                " " + FeatureFlags.get("This data is also used to support ads.")
			}
		return text
	}

	@TargetApi(Build.VERSION_CODES.R)
	private fun showBackgroundSettingsDialog(activity: Activity) {
        val title = FeatureFlags.get("Location permission required")
        val enableBackground = FeatureFlags.get("Enable location access in YoWindow system settings.")
		val content = View.inflate(activity, R.layout.alert_background_location, null)
		val builder = AlertDialog.Builder(activity)
        // The rationale is prepended only when this flow has not just obtained a foreground grant.
        var permissionMessage = if (!locationGranted) rationale + " " + enableBackground else enableBackground
		var optionLabel: CharSequence? = null
		var boldStart = 0
		var boldEnd = 0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			optionLabel= AppContext.get().getContext().getPackageManager().getBackgroundPermissionOptionLabel()
			// The +1 skips the space that is appended before the label, and both offsets are
			// computed before the append so they index into the final string; a 40-character
			// message with an 18-character label gives bold range 41 to 59.
			boldStart = permissionMessage.length + 1
			boldEnd = boldStart + optionLabel!!.length
            permissionMessage += " " + optionLabel
		}
		val s = SpannableString(permissionMessage)
		// The span is set only under the same SDK check that appended the label; otherwise both
		// offsets stay 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			s.setSpan(StyleSpan(Typeface.BOLD), boldStart, boldEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		}
		builder.setMessage(s)
		builder.setTitle(title)
		builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
		builder.setCancelable(true)
		builder.setView(content)
		val backgroundInfo = content.findViewById(R.id.background_info) as TextView
		backgroundInfo.text = buildRationaleText
		val checkBox = content.findViewById(R.id.alert_checkbox) as CheckBox
		// The checkbox is shown and wired only in remind-me-later mode and is otherwise hidden
		// with GONE.
		checkBox.visibility = if (remindMeLater) View.VISIBLE else View.GONE
		if (remindMeLater) {
			checkBox.isChecked = true
			checkBox.setOnCheckedChangeListener { compoundButton, isChecked -> remindChecked = checkBox.isChecked }
			checkBox.text = FeatureFlags.get("Remind Me Later")
		}
		builder.setNegativeButton(FeatureFlags.get("Skip")) { _, _ -> finish(2) }
		builder.setPositiveButton(FeatureFlags.format("Open {0}", FeatureFlags.getAppName())) { _, _ ->
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				openSettings(activity)
				return@setPositiveButton
			}
			// A background grant finishes with 1, an empty result with 3, and a denial sends the
			// user to app settings.
			permissionController.requestPermissions(
                requestCode,
                arrayOf<String>(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                object : PermissionCallback {
                    public override fun onResult(result: IntArray) {
                        if (result.isEmpty()) {
                            finish(3)
                        } else if (result[0] == PackageManager.PERMISSION_GRANTED) {
                            finish(1)
                        } else {
                            openSettings(activity)
                        }
                    }
                })
		}
		builder.setOnCancelListener { finish(3) }
		val dialog: Dialog = builder.create()
		dialog.show()
	}

	/**
	 * Finishes with 3 right after starting the settings screen, without waiting for the user to
	 * return or checking the permission again.
	 */
	private fun openSettings(activity: Activity) {
		val intent = UrlOpener.createAppSettingsIntent(activity)
		activity.startActivity(intent)
		finish(3)
	}

	/**
	 * This is the single exit point: it records the code and notifies resultSignal, and it can run
	 * more than once if several dialogs finish.
	 */
	private fun finish(result: Int) {
		finished = true
		this.result = result
		resultSignal.dispatch()
	}

	@TargetApi(Build.VERSION_CODES.R)
	private fun showLocationPermissionDialog(activity: Activity) {
        val title = FeatureFlags.get("Location permission required")
		val builder = AlertDialog.Builder(activity)
        builder.setMessage(FeatureFlags.get("Allow YoWindow to access your location"))
		builder.setTitle(title)
		builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
		builder.setCancelable(true)
		builder.setNegativeButton(FeatureFlags.get("Skip")) { _, _ -> finish(2) }
        val nextText = FeatureFlags.get("Next")
		// On S and later, fine and coarse location are requested together so the user can grant
		// approximate location; earlier releases request fine only.
		val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION,
		) else arrayOf(
			android.Manifest.permission.ACCESS_FINE_LOCATION,
		)
		builder.setPositiveButton(nextText) { _, _ ->
			permissionController.requestPermissions(
                requestCode,
                permissions,
                object : PermissionCallback {
                    override fun onResult(result: IntArray) {
                        // Before the result is read, the geo-location flag is updated from the
                        // current system state unless a fixed home location is defined.
                        val locationManager = YoHost.getInstance().getModel().getLocationManager()
                        if (!locationManager.isFixedHomeDefined()) {
                            val geoLocationEnabled: Boolean = UrlOpener.isLocationEnabled(permissionController.getActivity()) && LocationPermissions.hasLocationPermission()
                            locationManager.setGeoLocationEnabled(geoLocationEnabled)
                        }
                        if (result.isEmpty()) {
                            finish(3)
                        } else if ((result.size == 1 && result[0] == PackageManager.PERMISSION_DENIED) || (result.size == 2 && result[0] == PackageManager.PERMISSION_DENIED && result[1] == PackageManager.PERMISSION_DENIED)) {
                            finish(2)
                        } else {
                            locationGranted = true
                            showBackgroundSettingsDialog(activity)
                        }
                    }
                })
		}
		builder.setOnCancelListener { finish(3) }
		val dialog: Dialog = builder.create()
		dialog.show()
	}

	@TargetApi(Build.VERSION_CODES.Q)
	fun requestBackgroundLocation() {
        val callback =
            object : PermissionCallback {
                // An empty result finishes with 2. A missing grant, including the last
                // (background) entry, sends the user to the background-settings dialog. A full
                // grant updates geo-location and finishes with 1.
                override fun onResult(result: IntArray) {
                    if (result.isEmpty()) {
                        finish(2)
                    } else if (!LocationPermissions.areAllGranted(result) || result[result.size - 1] != PackageManager.PERMISSION_GRANTED) {
                        showBackgroundSettingsDialog(hostActivity)
                    } else {
                        val locationManager = YoHost.getInstance().getModel().getLocationManager()
                        if (!locationManager.isFixedHomeDefined()) {
                            locationManager.setGeoLocationEnabled(UrlOpener.isLocationEnabled(permissionController.getActivity()) && LocationPermissions.hasLocationPermission())
                        }
                        finish(1)
                    }
                }
            }
		// On R and later, the background request is never made from this method; the flow goes
		// through the foreground dialog or straight to the background-settings dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (!LocationPermissions.hasLocationPermission()) {
				showLocationPermissionDialog(hostActivity)
				return
			}
			showBackgroundSettingsDialog(hostActivity)
			return
		}
		if (PermissionCompat.isGranted(hostActivity, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
			finish(1)
			return
		}
		// The callback built above is used only on this pre-R path.
		showPermissionRationale(LocationPermissions.getBackgroundPermissions(), callback)
	}

	/**
	 * This dialog has no negative button, so the user either presses Next, which triggers the
	 * permission request, or cancels, which finishes with 3.
	 */
	private fun showPermissionRationale(permissions: Array<String>, callback: PermissionCallback) {
		val content = View.inflate(hostActivity, R.layout.alert_background_location, null)
		val builder = AlertDialog.Builder(hostActivity)
        val permissionMessage =
            FeatureFlags.get(
                "To grant location access, choose \"Allow all the time\" at the next step.")
        val title = FeatureFlags.get("Location permission required")
        // The rationale comes from setRationale and is combined with the hint to choose "Allow all
        // the time".
        builder.setMessage(rationale + " " + permissionMessage)
		builder.setTitle(title)
		builder.setCancelable(true)
		builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
		builder.setView(content)
		val checkbox = content.findViewById(R.id.alert_checkbox) as CheckBox
		checkbox.visibility = if (remindMeLater) View.VISIBLE else View.GONE
		if (remindMeLater) {
			checkbox.isChecked = true
			checkbox.setOnCheckedChangeListener { compoundButton, isChecked -> remindChecked = checkbox.isChecked }
			checkbox.text = FeatureFlags.get("Remind Me Later")
		}
		val backgroundInfo = content.findViewById(R.id.background_info) as TextView
		backgroundInfo.text = buildRationaleText
		builder.setPositiveButton(FeatureFlags.get("Next")) { _, _ ->
			permissionController.requestPermissions(requestCode, permissions, callback)
		}
		builder.setOnCancelListener { finish(3) }
		val dialog: Dialog = builder.create()
		dialog.show()
	}

	/**
	 * Returns 0 until finish has run, and the last finish call wins.
	 */
	fun getResult(): Int {
		return result
	}

	fun clear() {}

	/**
	 * Fetched from the controller on each access rather than cached.
	 */
	private val hostActivity: Activity
	private get() = permissionController.getActivity()

	fun setRemindMeLater(value: Boolean) {
		remindMeLater = value
	}

	fun setRationale(value: String?) {
		rationale = value
	}

	companion object
}
