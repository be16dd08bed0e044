package rs.lib.mp.pixi;

import java.util.HashMap;

import graphics.gl.GlApi;

/** A linked GL program, with its uniforms looked up by name. */
public class Shader {
    private final int program;
    private final HashMap<String, Integer> locations = new HashMap<>();

    Shader(int program) {
        this.program = program;
    }

    public int getProgram() {
        return program;
    }

    public void bind() {
        GlApi.INSTANCE.useProgram(program);
    }

    /** Sets a mat4 uniform (column-major) or an array of them. */
    public void setMatrix(String name, float[] value, int count) {
        GlApi.INSTANCE.uniformMatrix4fv(location(name), count, false, value, 0);
    }

    public void setVector4(String name, float[] value, int count) {
        GlApi.INSTANCE.uniform4fv(location(name), count, value, 0);
    }

    public void setInt(String name, int value) {
        GlApi.INSTANCE.uniform1i(location(name), value);
    }

    private int location(String name) {
        Integer location = locations.get(name);
        if (location == null) {
            location = GlApi.INSTANCE.getUniformLocation(program, name);
            locations.put(name, location);
        }
        return location;
    }
}
