// Stand-in for WebRTC's GlRectDrawer: a GlDrawer that the stand-in renderers never draw with.
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {}
