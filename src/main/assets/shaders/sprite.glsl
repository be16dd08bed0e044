// Textured quad of the renderer: the texel times the vertex light plus the vertex cover.
#ifdef VERTEX
attribute vec2 aPosition;
attribute vec2 aTexCoord;
attribute vec4 aLight;
attribute vec4 aCover;
uniform mat4 uProjection;
varying vec2 vTexCoord;
varying vec4 vLight;
varying vec4 vCover;

void main() {
    vTexCoord = aTexCoord;
    vLight = aLight;
    vCover = aCover;
    gl_Position = uProjection * vec4(aPosition, 0.0, 1.0);
}
#endif

#ifdef FRAGMENT
precision mediump float;
uniform sampler2D uTexture;
varying vec2 vTexCoord;
varying vec4 vLight;
varying vec4 vCover;

void main() {
    gl_FragColor = texture2D(uTexture, vTexCoord) * vLight + vCover;
}
#endif
