// One step of the ripples on the water: the height (r) and its speed (g) of each texel of the
// last step (texture0) move toward the neighbours' mean, damped; drops fall at the touch points
// (touch0, touch1: the segment from the last place to this one) and, for rain, at random.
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
uniform vec4 params0;
uniform vec4 touch0;
uniform vec4 touch1;
uniform vec4 dt;
uniform int is_init;
varying vec2 vTexCoord;

float drop(vec4 touch, vec2 p) {
    vec2 a = touch.xy;
    vec2 b = touch.zw;
    vec2 ab = b - a;
    float t = clamp(dot(p - a, ab) / max(dot(ab, ab), 0.0001), 0.0, 1.0);
    return max(0.0, 1.0 - length(p - (a + ab * t)) / 3.0);
}

void main() {
    if (is_init == 1) {
        gl_FragColor = vec4(0.0);
        return;
    }
    vec2 texel = 1.0 / params0.xy;
    vec4 state = texture2D(texture0, vTexCoord);
    float mean = (texture2D(texture0, vTexCoord + vec2(texel.x, 0.0)).r + texture2D(texture0, vTexCoord - vec2(texel.x, 0.0)).r
        + texture2D(texture0, vTexCoord + vec2(0.0, texel.y)).r + texture2D(texture0, vTexCoord - vec2(0.0, texel.y)).r) * 0.25;
    float speed = (state.g + (mean - state.r) * dt.x) * dt.z;
    float height = state.r + speed * dt.x;
    vec2 p = vTexCoord * params0.xy;
#ifdef TOUCH
    height += drop(touch0, p) + drop(touch1, p);
#endif
#ifdef RAIN
    float r = fract(sin(dot(floor(p) + params0.z, vec2(12.9898, 78.233))) * 43758.5453);
    if (params0.w > 0.0 && r < 0.0005 * params0.w) height += 1.0;
#endif
    gl_FragColor = vec4(height, speed, 0.0, 1.0);
}
#endif
