// Liquid water seen from the camera: its colour lit by the sun and the daylight, the sky's
// reflection (texture0) stronger toward the horizon, ripples of the wave data (texture3) moving
// with the wind, foam (texture4) in strong wind, and fog toward the horizon.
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
uniform vec4 params;
uniform vec4 params2;
uniform vec4 params5;
uniform vec4 color;
uniform vec4 offset;
uniform vec2 time;
uniform vec4 fog_params;
uniform vec4 fog_params2;
uniform vec4 sun_params;
uniform vec4 sun_color;
uniform vec4 ambient;
varying vec2 vTexCoord;

void main() {
    // Depth grows toward the horizon at the top of the water.
    float depth = 1.0 / max(1.0 - vTexCoord.y, 0.02);
    vec2 uv = vec2(vTexCoord.x * depth, depth) * 0.1 + offset.xy + vec2(time.y, 0.0);
    vec3 normal = normalize(texture2D(texture3, fract(uv)).xyz * 2.0 - 1.0);
    float fresnel = params2.y + (1.0 - params2.y) * pow(1.0 - abs(normal.z), 5.0);
    vec3 sky = texture2D(texture0, vec2(vTexCoord.x, 1.0 - vTexCoord.y)).rgb;
    vec3 water = color.rgb * ambient.rgb;
    vec3 result = mix(water, sky, clamp(fresnel, 0.0, 1.0) * params2.w);
    float glint = pow(max(normal.y, 0.0), 64.0) * sun_params.w;
    result += sun_color.rgb * glint;
#ifdef FOAM_GLOBAL
    float foam = texture2D(texture4, fract(uv * 2.0)).r;
    result = mix(result, vec3(1.0), smoothstep(params5.x, 1.0, foam) * params5.w);
#endif
    float fog = 1.0 - exp(-fog_params.w * depth * fog_params2.x * 100.0);
    gl_FragColor = vec4(mix(result, fog_params.rgb, clamp(fog, 0.0, 1.0)), 1.0);
}
#endif
