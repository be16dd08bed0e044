package rs.lib.mp.pixi;

/**
 * Loads the pixels of a {@link #texture}, which it makes when it is not given one. The flags
 * given with {@link #setFlags} become the texture's filter flags when the load is done.
 */
public abstract class TextureLoadTask extends LoadTask {
    public Texture texture;
    /** The id a texture made by this task gets. */
    public int id;
    /** Rows to upload, or -1 for all. */
    public int uploadHeight = -1;
    private int flags;

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public Texture requireTexture() {
        // Throws rather than return null, for callers that need the texture.
        if (texture == null) throw new IllegalStateException("texture is null, task=" + this);
        return texture;
    }

    @Override
    public void done() {
        // With flags 0 the texture keeps its filter. Otherwise the flags replace it whole, in
        // Texture's bits.
        if (texture != null && flags != 0) texture.setFilter(flags);
        super.done();
    }
}
