// The wave data of the moment: two frames of the wave animation (texture0, texture1) blended by
// the time between them, scrolled with the wind.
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
uniform sampler2D texture1;
uniform float geo_frame_time;
uniform vec4 params3;
uniform vec4 offset;
varying vec2 vTexCoord;

void main() {
    vec2 uv = fract(vTexCoord + offset.zw);
    vec4 wave = mix(texture2D(texture0, uv), texture2D(texture1, uv), geo_frame_time);
    gl_FragColor = vec4(mix(vec3(0.5, 0.5, 1.0), wave.rgb, clamp(params3.z, 0.0, 1.0)), 1.0);
}
#endif
