#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
// cell size of the hexagon grid
uniform float len;
// share of the plain picture mixed over the mosaic
uniform float s_alpha;
void main() {
  float TR = 0.866025;
  vec2 xy = vTextureCoord;
  float ix = floor(xy.x / (1.5 * len));
  float iy = floor(xy.y / (TR * len));
  vec2 v1;
  vec2 v2;
  if (mod(ix + iy, 2.0) == 0.0) {
    v1 = vec2(len * 1.5 * ix, len * TR * iy);
    v2 = vec2(len * 1.5 * (ix + 1.0), len * TR * (iy + 1.0));
  } else {
    v1 = vec2(len * 1.5 * ix, len * TR * (iy + 1.0));
    v2 = vec2(len * 1.5 * (ix + 1.0), len * TR * iy);
  }
  vec2 center = distance(v1, xy) < distance(v2, xy) ? v1 : v2;
  vec4 mosaic = texture2D(sTexture, center);
  vec4 plain = texture2D(sTexture, xy);
  gl_FragColor = mix(mosaic, plain, s_alpha);
}
