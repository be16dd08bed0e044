// Rectangle in a colour whose alpha runs smoothly along its height: with DIRECTION 3 it is
// opaque at the top and clear at the bottom, with DIRECTION 4 the other way round.
// uData: x and the top edge in window coordinates (counted from the bottom), and the height.
#ifdef VERTEX
attribute vec2 aPosition;
uniform mat4 uMVMatrix;

void main() {
    gl_Position = uMVMatrix * vec4(aPosition, 0.0, 1.0);
}
#endif

#ifdef FRAGMENT
precision mediump float;
uniform vec4 uColor;
uniform vec4 uData;

void main() {
    float t = clamp((gl_FragCoord.y - (uData.y - uData.z)) / uData.z, 0.0, 1.0);
#if DIRECTION == 3
    float k = smoothstep(0.0, 1.0, t);
#else
    float k = smoothstep(0.0, 1.0, 1.0 - t);
#endif
    gl_FragColor = vec4(uColor.rgb, uColor.a * k);
}
#endif
