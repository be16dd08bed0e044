/*
 * Shows the moment model's time, temperature and weather lines as pages inside the scrolled
 * container, one visible at a time. doInit builds the pages once: the time label and temperature
 * open the first page, then the lines fill pages of flowRowCount rows each, and the swipe
 * controller and crumb bar get the page count. Swipes call showPage, which makes one page visible
 * and marks its crumb. While on a stage, model changes post update to the thread controller, and
 * update refreshes the temperature and every line.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.ArrayList;
import java.util.List;

import app.display.TextField;
import app.display.TextStyle;
import app.geometry.BoxLayout;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiComponent;
import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;

/**
 * The inspector of the tablet and TV screens: the time and the temperature over the weather lines,
 * in columns of {@link #flowRowCount} lines, one column a page. A swipe turns the pages and the
 * crumb bar shows which is on. The theme gives the font styles before the inspector is initialized.
 */
public class ClassicInspector extends Inspector {
    /**
     * The style setters take effect only if called before the label or text field that uses the
     * style is first created.
     */
    public TextStyle fontStyle = new TextStyle(16f);
    public TextStyle smallFontStyle = new TextStyle(12f);
    public TextStyle temperatureFontStyle = new TextStyle(40f);

    private final List<TabletInspectorLine> lines = new ArrayList<>();
    private TimeLabel timeLabel;
    private TextField temperatureTxt;
    /**
     * Model changes are posted to the thread controller rather than handled inline, so update runs
     * later on the controller's thread.
     */
    private final EventListener<Object> onModelChange = e -> getThreadController().post(this::update);
    private final EventListener<Object> onSwipe = e -> showPage(getSwipeController().getSelectedIndex());

    /**
     * The lines are added in display order, which decides their page and their position on it.
     */
    public ClassicInspector(MomentModel momentModel) {
        super(momentModel);
        lines.add(new LocationLine());
        lines.add(new DescriptionLine());
        lines.add(new WindLine());
        lines.add(new PressureLine());
        lines.add(new HumidityLine());
        lines.add(new FeelsLikeLine());
        lines.add(new DewPointLine());
        lines.add(new VisibilityLine());
        lines.add(new UvIndexLine());
        lines.add(new WaterLine());
        lines.add(new SunRiseSetLine());
        lines.add(new DayLengthLine());
        lines.add(new MoonPhaseLine());
        lines.add(new ProviderLine());
        lines.add(new ForecastProviderLine());
        lines.add(new UpdateTimeLine());
    }

    public void setFontStyle(TextStyle value) {
        fontStyle = value;
    }

    public void setSmallFontStyle(TextStyle value) {
        smallFontStyle = value;
    }

    public void setTemperatureFontStyle(TextStyle value) {
        temperatureFontStyle = value;
    }

    @Override
    protected TimeLabel doGetTimeLabel() {
        if (timeLabel == null) timeLabel = new TimeLabel(momentModel.moment);
        return timeLabel;
    }

    @Override
    protected TextField doGetTemperatureTxt() {
        // The style is read only when the field is first created, so a later
        // setTemperatureFontStyle does not restyle it.
        if (temperatureTxt == null) temperatureTxt = new TextField(temperatureFontStyle);
        return temperatureTxt;
    }

    @Override
    protected void doInit() {
        super.doInit();
        UiContainer page = addPage();
        getTimeLabel().setFontStyle(fontStyle);
        page.addChild(getTimeLabel());
        page.addChild(getTemperatureTxt());
        // rows counts the lines on the current page; the time and temperature do not count. With
        // 16 lines and a flowRowCount of 3, pages of 3,3,3,3,3,1 lines give 6 pages.
        int rows = 0;
        for (TabletInspectorLine line : lines) {
            line.attach(this);
            if (rows == flowRowCount) {
                page = addPage();
                rows = 0;
            }
            page.addChild(line.getView());
            rows++;
        }
        // The counts are set after the loop, once every page exists.
        getSwipeController().setPageCount(pages.size());
        getSwipeController().onSwipe.add(onSwipe);
        getCrumbBar().setCount(pages.size());
        showPage(0);
    }

    private UiContainer addPage() {
        BoxLayout column = new BoxLayout();
        column.setAxis(BoxLayout.AXIS_VERTICAL);
        UiContainer page = new UiContainer(column);
        // The name is taken before the add, so pages are named page0, page1 and so on.
        page.name = "page" + pages.size();
        pages.add(page);
        scrolledContainer.addChild(page);
        return page;
    }

    /** Shows the page alone, and marks its crumb. */
    private void showPage(int index) {
        for (int i = 0; i < pages.size(); i++) pages.get(i).setVisible(i == index);
        getCrumbBar().setSelectedIndex(index);
        scrolledContainer.invalidate();
        invalidate();
        onPageChange.dispatch(null);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // update right after adding the listener shows the current weather without waiting for the
        // next change.
        momentModel.getOnChange().add(onModelChange);
        update();
    }

    @Override
    protected void doStageRemoved() {
        momentModel.getOnChange().remove(onModelChange);
        super.doStageRemoved();
    }

    @Override
    protected void doDispose() {
        // the lines joined the inspector when it was first put on a stage
        if (isInitialized()) for (TabletInspectorLine line : lines) line.detach();
        super.doDispose();
    }

    @Override
    protected void doSchemeChange() {
        for (TabletInspectorLine line : lines) line.onSchemeChange();
    }

    /** Shows the model's weather in the temperature and each line. */
    public void update() {
        // update can run from a posted task after disposal or before doInit has built the pages,
        // so it stops early in both cases.
        if (isDisposed() || !isInitialized()) return;
        MomentWeather w = momentModel.weather;
        // With no weather the text is emptied, so no old temperature is left showing.
        getTemperatureTxt().setText(w.have ? WeatherUtil.formatTemperature(w, w.temperature, false, true) : "");
        getTemperatureTxt().setColor(getTextColor());
        for (TabletInspectorLine line : lines) line.update();
        for (UiComponent page : pages) page.invalidate();
        scrolledContainer.invalidate();
        invalidate();
    }

    /** The pages, the crumb bar under them; the inspector holds both unless its size is set. */
    @Override
    protected void doLayout() {
        super.doLayout();
        scrolledContainer.validate();
        float height = scrolledContainer.getHeight();
        DisplayObject crumbs = getCrumbBar();
        // The crumb bar is placed and counted in the height only while this inspector is its
        // parent.
        if (crumbs.parent == this) {
            crumbs.setY(height);
            height += DisplayUtil.INSTANCE.getHeight(crumbs);
        }
        // An explicitly set width or height is kept; otherwise the size follows the pages and the
        // crumb bar.
        setSizeInternal(isExplicitWidth() ? getWidth() : scrolledContainer.getWidth(), isExplicitHeight() ? getHeight() : height, true);
    }
}
