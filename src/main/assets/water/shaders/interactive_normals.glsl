// The normals of the ripples, from the slopes of their heights (texture1), as colours.
#ifdef VERTEX
attribute vec2 aPosition;
attribute vec2 aTexCoord;
varying vec2 vTexCoord;

void main() {
    vTexCoord = aTexCoord;
    gl_Position = vec4(aPosition, 0.0, 1.0);
}
#endif

#ifdef FRAGMENT
precision mediump float;
uniform sampler2D texture1;
uniform vec2 resolution;
varying vec2 vTexCoord;

void main() {
    vec2 texel = 1.0 / resolution;
    float dx = texture2D(texture1, vTexCoord + vec2(texel.x, 0.0)).r - texture2D(texture1, vTexCoord - vec2(texel.x, 0.0)).r;
    float dy = texture2D(texture1, vTexCoord + vec2(0.0, texel.y)).r - texture2D(texture1, vTexCoord - vec2(0.0, texel.y)).r;
    gl_FragColor = vec4(normalize(vec3(-dx, -dy, 2.0)) * 0.5 + 0.5, 1.0);
}
#endif
