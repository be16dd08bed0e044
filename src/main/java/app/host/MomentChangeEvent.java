/*
 * Event that carries a widget id and the Moment that changed for that widget, sent with the type
 * string given to the Event constructor.
 */
package app.host;

import rs.lib.mp.event.Event;
import rs.lib.mp.time.Moment;

public class MomentChangeEvent extends Event {
	public String widgetId;
	public Moment moment;
	public MomentChangeEvent(String widgetId, Moment m) {
		super("wigetMomentChange");
		this.widgetId = widgetId;
		this.moment = m;
	}
}
