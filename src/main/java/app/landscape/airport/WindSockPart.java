/*
 * Animates the airport wind sock from the landscape's wind speed and tints its sock, pole, pole
 * light and grass for day or night. doAttach builds the sock clip and its WindSock. From then on,
 * update passes the wind speed to the WindSock and refreshes the colours. Weather, wind or full
 * context changes run a full update, while a light-only change just refreshes the colours. Play
 * changes and detach are passed on to the WindSock.
 */
package app.landscape.airport;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.TextureMovieClip;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import yo.lib.gl.effects.windSock.WindSock;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class WindSockPart extends LandscapePart {
    /**
     * Null until doAttach finds a Sock clip, and update returns early while it is null.
     */
    private WindSock windSock;

    public WindSockPart() {
        super("windSock_mc");
    }

    private void update() {
        if (this.windSock == null) {
            return;
        }
 
        float speed = context.getWindSpeed();
        this.windSock.setWindSpeed(speed);
        this.updateLight();
    }

    private void updateLight() {
        DisplayObjectContainer container = this.getContainer();
        DisplayObject sock_mc = container.getChildByNameOrNull("sock_mc");
        DisplayObject pole_mc = container.getChildByNameOrNull("pole_mc");
        DisplayObject poleLight_mc = container.getChildByNameOrNull("poleLight_mc");
        DisplayObject grass_mc = container.getChildByNameOrNull("grass_mc");
        boolean light = this.context.light.isOn();
        poleLight_mc.setVisible(light);
        float[] cxForm = getStage().getTempColorTransform();
        float distance = 100.0f;
        this.context.computeColorTransform(cxForm, distance);
        // Starts as the same array as cxForm, so with the lights off the sock and pole get the
        // plain distance tint.
        float[] lightCxForm = cxForm;
        if (light) {
            // light cxForm
            lightCxForm = getStage().getTempColorTransform1();
            // With the lights on, a fixed light colour is combined with the context's light
            // transform at distance 100. The result is applied to the pole light, the sock and the
            // pole.
            ColorUtils.setColor(lightCxForm, 0xEEFFBB);
            float[] lightDayCxForm = getStage().getTempColorTransform2();
            this.context.computeColorTransform(lightDayCxForm, distance, "light");
            lightCxForm = ColorUtils.concat(lightCxForm, lightDayCxForm, lightCxForm);
            DisplayUtil.applyColorTransform(poleLight_mc, lightCxForm);
        }

        DisplayUtil.applyColorTransform(sock_mc, lightCxForm);
        DisplayUtil.applyColorTransform(pole_mc, lightCxForm);
        // The grass always keeps the plain distance tint and never the light one. It is the only
        // piece checked for null here.
        if (grass_mc != null) {
            DisplayUtil.applyColorTransform(grass_mc, cxForm);
        }

    }

    protected void doAttach() {
        float scale = this.getVectorScale();
        TextureMovieClip sock_mc = (TextureMovieClip)this.buildDobForKeyOrNull("Sock");
        if (sock_mc != null) {
            // Pivot and position are vector units multiplied by the view scale. At scale 2 the
            // sock sits at y = -224, with its pivot 12 down.
            sock_mc.setPivotX(0.0f * scale);
            sock_mc.setPivotY(6.0f * scale);
            sock_mc.setX(0.0f * scale);
            sock_mc.setY(-112.0f * scale);
            DisplayObjectContainer stage = this.getContainer();
            this.windSock = new WindSock(stage, sock_mc);
            this.windSock.setPlay(this.isPlay());
            this.update();
        }
    }

    protected void doDetach() {
        WindSock windSock = this.windSock;
        if (windSock != null) {
            windSock.dispose();
        }

    }

    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        // A full update also refreshes the light, so a light-only change just recolours without
        // touching the wind speed.
        if (!delta.all && !delta.weather && !delta.wind) {
            if (delta.light) {
                this.updateLight();
            }
        } else {
            this.update();
        }

    }

    protected void doPlay(boolean play) {
        WindSock windSock = this.windSock;
        if (windSock != null) {
            windSock.setPlay(play);
        }

    }
}
