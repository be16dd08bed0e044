package app.widget

/** A home-screen weather widget: its id, the location it shows ("#home" or an id) and its layout. */
class WeatherWidgetInfo(val widgetId: Int, val locationId: String, val layoutId: Int)
