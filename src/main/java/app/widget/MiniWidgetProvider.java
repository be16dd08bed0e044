package app.widget;

/** The provider of the mini weather widget: the place, its temperature and its sky. */
public class MiniWidgetProvider extends WidgetProvider {
    public MiniWidgetProvider() {
        // Provider id 1 becomes the layout id stored for new widgets; index 1 of widgetTypes is
        // "mini".
        super(1);
    }
}
