/*
 * Shows the sunrise and sunset times of the moment's day as two icon labels in one padded
 * container. On the first attach, doAttach builds the container and both labels, each pairing an
 * atlas icon with a fixed-width text field. update formats both times, invalidates the container
 * and recolors, while onSchemeChange only recolors. Color and alpha are set on the two labels
 * rather than on the container.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.Locale;

import app.display.TextField;
import app.display.TextFieldFactory;

import app.geometry.BoxLayout;

import locale.FeatureFlags;

import time.TimeFormat;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.TextureBitmap;
import rs.lib.mp.ui.IconLabel;
import rs.lib.mp.gl.ui.UiContainer;

import yo.lib.mp.gl.core.CoreStage;

public class SunRiseSetLine extends TabletInspectorLine {
    private UiContainer myContainer;
    private IconLabel mySunriseLabel;
    private IconLabel mySunsetLabel;

    private void updateColor() {
        int color = inspector.getTextColor();
        float alpha = inspector.getTextAlpha();
        mySunriseLabel.setColor(color);
        mySunriseLabel.setAlpha(alpha);
        mySunsetLabel.setColor(color);
        mySunsetLabel.setAlpha(alpha);
    }

    @Override public void doAttach() {
        // Later attaches reuse the container built on the first one.
        if (myContainer != null) return;
        // Sizes scale with the UI: padding 10, spacing 4 and text width 75 times the scale, which
        // is 20, 8 and 150 at scale 2.
        float density = GlStage.Companion.getCurrentStage().getUiManager().getScale();
        BoxLayout builder = new BoxLayout();
        builder.setPadding(10 * density);
        myContainer = new UiContainer(builder);
        float space = 4 * density;
        TextField txt = TextFieldFactory.INSTANCE.create(inspector.fontStyle);
        txt.align = 0;
        txt.setWidth(density * 75);
        TextureBitmap icon = CoreStage.getThreadInstance().getUiAtlas().getRegion("sunrise");
        mySunriseLabel = new IconLabel(icon, txt);
        myContainer.addChild(mySunriseLabel);
        mySunriseLabel.setSpacing(space);
        ((BoxLayout) mySunriseLabel.getLayout()).setAxis(2);

        // The second label repeats the first one's setup with its own text field and the "sunset"
        // icon.
        txt = TextFieldFactory.INSTANCE.create(inspector.fontStyle);
        txt.align = 0;
        txt.setWidth(density * 75);
        icon = CoreStage.getThreadInstance().getUiAtlas().getRegion("sunset");
        mySunsetLabel = new IconLabel(icon, txt);
        myContainer.addChild(mySunsetLabel);
        mySunsetLabel.setSpacing(space);
        ((BoxLayout) mySunsetLabel.getLayout()).setAxis(2);
    }

    @Override public DisplayObject getView() {
        return myContainer;
    }

    @Override public void onSchemeChange() {
        updateColor();
    }

    @Override public void update() {
        long sunrise = inspector.momentModel.day.getSunRiseSetTime().getSunrise();
        // A sunrise value of 0 is shown as the translated "Absent", lowercased for the default
        // locale, instead of a time.
        String sunriseText = sunrise != 0 ? TimeFormat.getInstance().formatTime(sunrise, false, true) : FeatureFlags.translate("Absent").toLowerCase(Locale.getDefault());
        mySunriseLabel.setText(sunriseText);
        long sunset = inspector.momentModel.day.getSunRiseSetTime().getSunset();
        // Sunset follows the same rule, with 0 shown as lowercase "Absent".
        String sunsetText = sunset != 0 ? TimeFormat.getInstance().formatTime(sunset, false, true) : FeatureFlags.translate("Absent").toLowerCase(Locale.getDefault());
        mySunsetLabel.setText(sunsetText);
        // The container is invalidated because the label texts, and so their sizes, may have
        // changed.
        myContainer.invalidate();
        updateColor();
    }

    @Override public void doDetach() {
    }
}
