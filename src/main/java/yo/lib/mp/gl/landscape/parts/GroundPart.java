package yo.lib.mp.gl.landscape.parts;

/**
 * The ground from a near to a far distance, coloured at its distance and snow covered in winter
 * when it takes snow.
 */
public class GroundPart extends SpritePart {
    public final float near;
    public final float far;

    public GroundPart(String name, float near, float far) {
        super(name, (near + far) / 2f);
        this.near = near;
        this.far = far;
    }

    public boolean getSnowCovered() {
        return snowInWinter;
    }

    public void setSnowCovered(boolean value) {
        snowInWinter = value;
        if (isAttached) update();
    }
}
