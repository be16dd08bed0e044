/*
 * Wraps one GL program that ShaderFactory links from a GLSL path and a sorted set of defines, and
 * sets its uniforms by name. The constructor links at once. setMacros links again only when the
 * sorted set changes, and then drops the cached uniform locations of the old program. The uniform
 * setters write to whichever program GL has in use, so bind must come first.
 */
package rs.lib.mp.pixi;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import graphics.gl.GlApi;

/**
 * A linked GL program made from a GLSL file with a set of defines (macros), with its uniforms
 * looked up by name. New macros link the file again.
 */
public class Shader {
    private final ShaderFactory factory;
    private final Renderer renderer;
    private final String path;
    private Set<String> macros;
    private int program;
    private final HashMap<String, Integer> locations = new HashMap<>();

    Shader(ShaderFactory factory, Renderer renderer, String path, Set<String> macros) {
        this.factory = factory;
        this.renderer = renderer;
        this.path = path;
        // The sorted copy makes the equality check in setMacros independent of the caller's set
        // order, and later changes to the caller's set do not reach it.
        this.macros = new TreeSet<>(macros);
        // A failed compile or link throws IllegalStateException from the factory, so no Shader is
        // built around a bad program.
        program = factory.link(renderer, path, this.macros);
    }

    public int getProgram() {
        return program;
    }

    public Set<String> getMacros() {
        return macros;
    }

    /** Links the file again when the macros differ from the ones it was linked with. */
    public void setMacros(Set<String> macros) {
        TreeSet<String> next = new TreeSet<>(macros);
        if (next.equals(this.macros)) return;
        this.macros = next;
        program = factory.link(renderer, path, next);
        // The cached locations belong to the old program, so keeping them could aim uniforms at
        // the wrong slots.
        locations.clear();
    }

    public void updateMacros(Collection<String> macros) {
        setMacros(new TreeSet<>(macros));
    }

    public void bind() {
        GlApi.INSTANCE.useProgram(program);
    }

    public void use() {
        bind();
    }

    /** Sets a mat4 uniform (column-major) or an array of them. */
    public void setMatrix(String name, float[] value, int count) {
        // count is the number of matrices read from value, starting at offset 0, with transpose
        // off.
        GlApi.INSTANCE.uniformMatrix4fv(location(name), count, false, value, 0);
    }

    public void setUniformMatrix2fv(String name, float[] value, int count) {
        GlApi.INSTANCE.uniformMatrix2fv(location(name), count, false, value, 0);
    }

    public void setVector4(String name, float[] value, int count) {
        GlApi.INSTANCE.uniform4fv(location(name), count, value, 0);
    }

    public void setUniform4fv(String name, float[] value, int count) {
        setVector4(name, value, count);
    }

    public void setUniformVec(String name, float[] value, int count) {
        setVector4(name, value, count);
    }

    public void setUniform2fv(String name, float[] value, int count) {
        GlApi.INSTANCE.uniform2fv(location(name), count, value, 0);
    }

    public void setUniformFloat(String name, float value) {
        GlApi.INSTANCE.uniform1f(location(name), value);
    }

    public void setInt(String name, int value) {
        GlApi.INSTANCE.uniform1i(location(name), value);
    }

    public void setUniform1i(String name, int value) {
        setInt(name, value);
    }

    private int location(String name) {
        Integer location = locations.get(name);
        if (location == null) {
            // A name the program lacks gives -1, and that is cached too; GL ignores uniform writes
            // to location -1.
            location = GlApi.INSTANCE.getUniformLocation(program, name);
            locations.put(name, location);
        }
        return location;
    }
}
