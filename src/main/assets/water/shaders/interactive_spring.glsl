// The spring of the ripples: each texel's speed (g) of the last step (texture0) is pulled back
// by its height (r), damped.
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
uniform sampler2D texture0;
uniform vec4 dt;
varying vec2 vTexCoord;

void main() {
    vec4 state = texture2D(texture0, vTexCoord);
    float speed = (state.g - state.r * dt.x) * dt.z;
    gl_FragColor = vec4(state.r + speed * dt.x, speed, 0.0, 1.0);
}
#endif
