package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event

/** A landscape's request to its host, e.g. [OPEN_ALARM_CLOCK] when its clock is tapped. */
class LandscapeHostEvent(type: String) : Event(type) {
    /**
     * Hosts receive the request by this type string.
     */
    companion object {
        const val OPEN_ALARM_CLOCK = "openAlarmClock"
    }
}
