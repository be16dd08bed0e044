// One step of the particles: each texel of the last state (texture0) is a particle, its place
// (rg), its age in lifetimes (b, 1 or more for none). Living ones rise and spread and age; while
// emitting (params2.y), dead ones are born again at the origin, at the rate.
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
uniform vec4 params;
uniform vec4 params2;
varying vec2 vTexCoord;

void main() {
    vec4 state = texture2D(texture0, vTexCoord);
    float index = floor(vTexCoord.x * params2.z);
    float age = state.b + params.y / params.w;
    float seed = fract(sin(index * 12.9898 + params.x) * 43758.5453);
    if (age >= 1.0 && params2.y > 0.0 && seed < params.z * params.y) {
        gl_FragColor = vec4(0.0, 0.0, 0.0, seed);
        return;
    }
    float angle = (state.a - 0.5) * params2.x * 3.1416;
    vec2 velocity = vec2(sin(angle), cos(angle)) * (1.0 - age);
    gl_FragColor = vec4(state.rg + velocity * params.y, min(age, 1.0), state.a);
}
#endif
