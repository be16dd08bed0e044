// The particles as point sprites of the texture (texture1): each point reads its particle's
// place and age from the state (texture0), fades as it ages, and takes the colour transform and
// the fog of its depth.
#ifdef VERTEX
attribute float aPosition;
uniform sampler2D texture0;
uniform mat4 transform;
uniform float size;
uniform float capacity;
varying float vAge;

void main() {
    vec4 state = texture2D(texture0, vec2((aPosition + 0.5) / capacity, 0.5));
    vAge = state.b;
    gl_PointSize = vAge < 1.0 ? size * (0.5 + vAge) : 0.0;
    gl_Position = transform * vec4(state.r * size, -state.g * size, 0.0, 1.0);
}
#endif

#ifdef FRAGMENT
precision mediump float;
uniform sampler2D texture1;
uniform vec4 color_transform[2];
uniform vec4 fog;
varying float vAge;

void main() {
    vec4 texel = texture2D(texture1, gl_PointCoord) * color_transform[0] + color_transform[1];
    texel.a *= 1.0 - vAge;
    gl_FragColor = vec4(mix(texel.rgb, fog.rgb, fog.a), texel.a);
}
#endif
