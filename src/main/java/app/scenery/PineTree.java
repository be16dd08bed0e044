/*
 * Animates one pine as a trunk plus a set of branches, each a SwayElement that starts at a random
 * phase. setWind turns wind speed into sway amplitudes and phase speeds scaled by vectorScale.
 * Each tick advances every phase and sets the rotation to sin(phase) times the amplitude. render
 * tints the body parts with the stage's temporary color transform, and in winter it also tints the
 * snow parts with a separate snow transform. Weather changes rerun both setWind and render, and
 * light-only changes rerun only render.
 */
package app.scenery;

import text.StringUtils;

import java.util.ArrayList;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import yo.lib.mp.gl.landscape.core.LandscapeContext;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.GlStage;

import tween.Easing;

import core.Logger;

public class PineTree {
    /**
     * Multiplies both sway amplitudes and both phase speeds.
     */
    private float vectorScale = 1;
    /**
     * The last wind speed applied. Because it starts at 0, a first setWind(0) returns early and
     * keeps the initial values: zero sway and speeds of 1.
     */
    private float wind = 0;
    private float trunkSway = 0;
    private float branchSway = 0;
    private float trunkSpeed = 1;
    private float branchSpeed = 1;
    private LandscapeContext context;

    private SwayElement trunk;
    private ArrayList<SwayElement> branches;
    /**
     * Snow tint kept across renders. It is recomputed only in winter, so in other seasons it keeps
     * whatever it last held.
     */
    private float[] colorTransform = ColorUtils.newColorTransform();

    public PineTree(LandscapeContext c, DisplayObjectContainer r, float scale) {
        context = c;
        vectorScale = scale;

        branches = new ArrayList<>();
        ArrayList<DisplayObject> childArr = new ArrayList<>();
        // If present, block_mc becomes the trunk and is excluded from the branches. Children named
        // p_mc are skipped as well.
        DisplayObject block_mc = r.getChildByNameOrNull("block_mc");
        int n = r.getChildren().size();
        for (int i=0; i<n; i++) {
            DisplayObject kid = r.getChildAt(i);
            if (kid == block_mc) continue;
            if (kid == null) continue;
            if (StringUtils.areEqual(kid.name, "p_mc")) continue;
            childArr.add(kid);
        }

        n = childArr.size();
        for (int i = 0; i < n; i++) {
            DisplayObject dob = childArr.get(i);
            SwayElement branch = new SwayElement(dob);
            // Random phases keep the branches from swinging in unison.
            branch.angle =  (float) (Math.random() * Math.PI * 2);
            branches.add(branch);
        }

        DisplayObjectContainer trunkPart = (DisplayObjectContainer) block_mc;
        if (trunkPart == null) {
            // Without block_mc, the whole container rotates as the trunk.
            trunkPart = r;
        }

        trunk = new SwayElement(trunkPart);
        trunk.angle = (float) (Math.random() * Math.PI * 2);

        // The trunk and branches must both exist first, because render touches every one of them.
        refresh();
    }

    private void refresh() {
        setWind(context.getWindSpeed());
        render();
    }

    private void render() {
        // This scratch transform is filled again on every render before it is applied, so nothing
        // from an earlier frame carries over.
        float[] colorMatrix = GlStage.Companion.getCurrentStage().getTempColorTransform();
        context.computeColorTransform(colorMatrix, 400);

        if (StringUtils.areEqual(context.getSeasonId(), "winter")) {
            context.computeColorTransform(colorTransform, 400, "snow");
        }

        trunk.applyMatrices(colorMatrix, colorTransform);
        int i, n = branches.size();
        for (i=0; i < n; i++) {
            branches.get(i).applyMatrices(colorMatrix, colorTransform);
        }
    }

    public void dispose() {
        // After this call, tick and render would fail on the null list. PineScenery stops its
        // ticker before disposing trees.
        branches = null;
    }

    public void onContextChange(LandscapeContextDelta pdelta) {
        if (pdelta.all || pdelta.weather) {
            refresh();
            return;
        }

        // A lighting change only re-tints. Wind and sway stay as they are.
        if (pdelta.light) {
            render();
            return;
        }
    }

    public void setWind(float v) {
        if (wind == v) return;

        wind = v;
        float absWind = Math.abs(v);
        float amplitude = 0;
        // Below 5 the trunk stays still. From 5 to 10 the wind is mapped onto 0 to 2 degrees of
        // trunk amplitude.
        if (absWind < 5) {
            amplitude = 0;
        }
        else {
            amplitude = Easing.interpolate(absWind, 5, 10, 0, 2f);
        }

        // Degrees are converted to radians. For example, an amplitude of 2 at scale 1 gives a
        // trunk sway of about 0.0349 rad.
        trunkSway = (float) ((amplitude * Math.PI / 180 * vectorScale));
        // Branch amplitude is a fixed 5 degrees, about 0.0873 rad at scale 1, whatever the wind.
        branchSway = (float) ((5 * Math.PI / 180) * vectorScale);

        // Phase speeds are in degrees per unit of k in tick(). The wind range 5 to 10 maps the
        // trunk speed onto 0.5 to 0.75 and the branch speed onto 1 to 1.5.
        trunkSpeed = vectorScale * Easing.interpolate(absWind, 5, 10, 0.5f, 0.75f);
        branchSpeed = Easing.interpolate(absWind, 5, 10, 1, 1.5f) * vectorScale;
    }

    public void tick() {
        float absWind = Math.abs(wind);
        // Phase advance grows with wind and is multiplied by timeScale. This offsets the tick delay
        // being multiplied by it, keeping real-time speed steady.
        float k = absWind * Logger.timeScale;
        // For example, wind 10, timeScale 1 and trunkSpeed 0.75 advance the trunk phase by 7.5
        // degrees per tick. At zero wind every phase freezes.
        trunk.angle = (float) (trunk.angle + (trunkSpeed * k * Math.PI / 180));
        float trunkAngle = (float) (Math.sin(trunk.angle) * trunkSway);
        trunk.setAngle(trunkAngle);

        // This local shadows the field. It is computed once per tick because every branch advances
        // by the same step.
        float branchSpeed = (float)(k * this.branchSpeed * Math.PI / 180);
        int i, n = branches.size();
        for (i = 0; i < n; i++) {
            SwayElement branch = branches.get(i);
            branch.angle += branchSpeed;
            float angle = (float) (Math.sin(branch.angle) * branchSway);
            branch.setAngle(angle);
        }
    }
}
