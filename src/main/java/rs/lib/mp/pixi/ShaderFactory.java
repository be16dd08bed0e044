package rs.lib.mp.pixi;

import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import graphics.gl.GlApi;

/**
 * Makes GL programs from GLSL files in the assets. A file holds both stages: the vertex shader is
 * compiled with VERTEX defined, the fragment shader with FRAGMENT defined, each with the given
 * defines ("NAME value") in front. Attributes are bound by name: aPosition 0, aTexCoord 1, aLight
 * 2, aCover 3; samplers texture0 to texture7 read the texture units of their numbers. Programs are
 * kept per file and defines until released or the GL context is dropped.
 */
public class ShaderFactory {
    private static final String[] ATTRIBUTES = {"aPosition", "aTexCoord", "aLight", "aCover"};

    private final HashMap<String, Shader> programs = new HashMap<>();

    public Shader createProgram(Renderer renderer, String path, Set<String> defines) {
        // The key is the path with the sorted defines, e.g. "sky.glsl[FOG, HD 1]", so the same
        // defines in any order share one program.
        String key = path + new TreeSet<>(defines);
        Shader shader = programs.get(key);
        if (shader != null) return shader;
        // The constructor links at once, so the GL context must be current on this thread.
        shader = new Shader(this, renderer, path, defines);
        programs.put(key, shader);
        return shader;
    }

    public Shader load(Renderer renderer, String path, Collection<String> defines) {
        return createProgram(renderer, path, new TreeSet<>(defines));
    }

    /** Deletes the program of a shader that is no longer used. */
    public void releaseShader(Shader shader) {
        if (shader == null) return;
        // Removed by value, so a later createProgram with the same key links anew.
        programs.values().remove(shader);
        GlApi.INSTANCE.deleteProgram(shader.getProgram());
    }

    /** Compiles and links the file with the defines into a new program. */
    int link(Renderer renderer, String path, Set<String> defines) {
        String source = readAsset(renderer, path);
        StringBuilder head = new StringBuilder();
        // Each define becomes one line in front of the file's source, so the file tests them with
        // #ifdef. A #version line in the file would no longer come first, as GLSL requires.
        for (String define : defines) head.append("#define ").append(define).append('\n');
        int vertex = compile(GLES20.GL_VERTEX_SHADER, "#define VERTEX\n" + head + source, path);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, "#define FRAGMENT\n" + head + source, path);
        GlApi api = GlApi.INSTANCE;
        int program = api.createProgram();
        api.attachShader(program, vertex);
        api.attachShader(program, fragment);
        // Bound before linking, since bindAttribLocation takes effect only at link. Each
        // attribute's index is its place in ATTRIBUTES.
        for (int i = 0; i < ATTRIBUTES.length; i++) api.bindAttribLocation(program, i, ATTRIBUTES[i]);
        api.linkProgram(program);
        int[] status = new int[1];
        api.getProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders are deleted before the status check, so a failed link does not leave them
        // behind.
        api.deleteShader(vertex);
        api.deleteShader(fragment);
        if (status[0] == 0) {
            String log = api.getProgramInfoLog(program);
            api.deleteProgram(program);
            throw new IllegalStateException("Shader link failed, " + path + ": " + log);
        }
        // Samplers named texture0 to texture7 read the texture units of their numbers.
        api.useProgram(program);
        for (int unit = 0; unit < 8; unit++) {
            int location = api.getUniformLocation(program, "texture" + unit);
            // -1 means the program has no sampler of that name.
            if (location >= 0) api.uniform1i(location, unit);
        }
        renderer.getRenderResources().add(() -> api.deleteProgram(program));
        return program;
    }

    /** Forgets the programs of a dropped GL context. */
    void clear() {
        // No deleteProgram here, because the programs went with the dropped context. The next
        // createProgram links anew.
        programs.clear();
    }

    private static int compile(int type, String source, String path) {
        GlApi api = GlApi.INSTANCE;
        int shader = api.createShader(type);
        api.shaderSource(shader, source);
        api.compileShader(shader);
        int[] status = new int[1];
        api.getShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = api.getShaderInfoLog(shader);
            api.deleteShader(shader);
            throw new IllegalStateException("Shader compile failed, " + path + ": " + log);
        }
        return shader;
    }

    private static String readAsset(Renderer renderer, String path) {
        try (InputStream in = renderer.getContext().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // One read may return less than the whole file, so it reads until read returns -1 at
            // the end.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            // Any read failure ends here, not only a missing file.
            throw new IllegalStateException("Shader not found: " + path, e);
        }
    }
}
