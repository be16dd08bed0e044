/*
 * At attach the part finds the bridge's display object by name and uses its y as the height at
 * which every horse walks. Each active segment gets its own Horse and HorseArea, scaled by the
 * vector scale, and the horses list holds them until detach disposes them. Play switches are
 * passed on to each horse, and light, weather or full context changes repeat the distance tint.
 */
package horse;

import java.util.ArrayList;
import java.util.List;

import horses.Horse;
import horses.HorseArea;
import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import rs.lib.mp.pixi.DisplayObject;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * Horses that walk to and fro over a bridge: one horse of the landscape's "horse0_..." skin on
 * each active segment, in the part's own container (made when the art has none), standing on the
 * top of the bridge's art.
 */
public class HorseBridge extends LandscapePart {
    public List<HorseSegment> segments = new ArrayList<>();
    public float scale = 1f;
    private final String bridgeName;
    private final List<Horse> horses = new ArrayList<>();

    public HorseBridge(String name, String bridgeName) {
        super(name);
        this.bridgeName = bridgeName;
        wantContainer = true;
    }

    @Override
    protected void doAttach() {
        float vectorScale = getVectorScale();
        // Without a parent part, the search looks in the view's content instead; if no bridge is
        // found, y stays 0.
        DisplayObject bridge = find(parent != null ? parent.getContainer() : getView().getContent(), bridgeName);
        float y = bridge != null ? bridge.getY() : 0f;
        for (HorseSegment segment : segments) {
            if (!segment.active) continue;
            // Segment bounds are in vector units, and the area gets them scaled. For example, minX
            // 10 at a vector scale of 2 becomes 20.
            HorseArea area = new HorseArea(landscape.getSpriteTree(), segment.minX * vectorScale, segment.maxX * vectorScale);
            Horse horse = new Horse(area.createView(0), area);
            horse.getView().setScale(scale * vectorScale);
            // Horse.walk moves direction 2 to the right and direction 1 to the left.
            horse.getView().setDirection(segment.mirrored ? 2 : 1);
            horse.getView().animator().select("start_walk_left");
            getContainer().addChild(horse.getView());
            // The horse starts offset from minX, in the same scaled units as its area.
            horse.getView().setWorldX((segment.minX + segment.offset) * vectorScale);
            horse.getView().setWorldY(y);
            horses.add(horse);
        }
        update();
    }

    @Override
    protected void doDetach() {
        for (Horse horse : horses) horse.dispose();
        // Clearing the list lets a later attach build fresh horses without the disposed ones.
        horses.clear();
    }

    @Override
    protected void doPlay(boolean play) {
        for (Horse horse : horses) horse.setPlay(play);
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        if (delta.all || delta.light || delta.weather) update();
    }

    private void update() {
        // The tint applies only once the part has a display object.
        if (dob != null) setDistanceColorTransform(dob, getDistance());
    }
}
