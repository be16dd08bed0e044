// Frozen water: the ice (texture3) and its grain (texture4), lit by the daylight, with the
// sky's reflection (texture0) and fog toward the horizon.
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
uniform sampler2D texture3;
uniform sampler2D texture4;
uniform vec4 params2;
uniform vec4 color;
uniform vec4 fog_params;
uniform vec4 fog_params2;
uniform vec4 ambient;
varying vec2 vTexCoord;

void main() {
    float depth = 1.0 / max(1.0 - vTexCoord.y, 0.02);
    vec2 uv = fract(vec2(vTexCoord.x * depth, depth) * 0.1);
    vec3 ice = texture2D(texture3, uv).rgb * (0.8 + 0.2 * texture2D(texture4, uv).r);
    vec3 sky = texture2D(texture0, vec2(vTexCoord.x, 1.0 - vTexCoord.y)).rgb;
    vec3 result = mix(ice * color.rgb * ambient.rgb, sky, params2.y);
    float fog = 1.0 - exp(-fog_params.w * depth * fog_params2.x * 100.0);
    gl_FragColor = vec4(mix(result, fog_params.rgb, clamp(fog, 0.0, 1.0)), 1.0);
}
#endif
