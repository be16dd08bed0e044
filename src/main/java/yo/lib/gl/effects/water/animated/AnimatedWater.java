package yo.lib.gl.effects.water.animated;

import rs.lib.mp.pixi.ColorSheet;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * Water in two dimensions, the size of this container: a sheet coloured from back to front, with
 * the landscape's reflection over it. Plain water has no waves; a part that shows them adds its
 * wave sheets, "waves_mc" and "moonWaves_mc".
 */
public class AnimatedWater extends Container {
    private final ColorSheet colorSheet = new ColorSheet();
    private final DisplayObjectContainer reflection = new DisplayObjectContainer();

    public AnimatedWater() {
        colorSheet.name = "colorSheet";
        reflection.name = "reflection";
        // The colour sheet at the back, the reflection over it. Wave sheets added later go above
        // both.
        addChild(colorSheet);
        addChild(reflection);
    }

    public ColorSheet getColorSheet() {
        return colorSheet;
    }

    public DisplayObjectContainer getReflection() {
        return reflection;
    }

    public WaveSheet getWaveSheet() {
        // Null when the part added no such sheet.
        return (WaveSheet) getChildByNameOrNull("waves_mc");
    }

    public WaveSheet getMoonWaveSheet() {
        return (WaveSheet) getChildByNameOrNull("moonWaves_mc");
    }

    public void setPlay(boolean play) {
        for (Object child : getChildren()) {
            // Only wave sheets play. Other children are left alone.
            if (child instanceof WaveSheet) ((WaveSheet) child).setPlay(play);
        }
    }

    @Override
    protected void doLayout() {
        // Only the colour sheet follows this container's size.
        colorSheet.setSize(getWidth(), getHeight());
    }
}
