/*
 * Converts between screen and board coordinates, where screen = board * zoom + pan and zoom stays
 * within 1 to 3. Every call that moves the view (resize, change, pan) ends with clamp. Clamp
 * limits the pan so the zoomed board always covers the whole width-by-height viewport; at zoom 1
 * it forces the pan to 0.
 */
package com.obvora.core.ui;

/** Zoom and pan geometry between screen and board coordinates. */
public final class BoardViewport {
    private double zoom = 1;
    private double panX;
    private double panY;
    public double zoom() { return zoom; }
    public double panX() { return panX; }
    public double panY() { return panY; }
    public double x(double screenX) { return (screenX - panX) / zoom; }
    public double y(double screenY) { return (screenY - panY) / zoom; }
    public double screenX(double boardX) { return boardX * zoom + panX; }
    public double screenY(double boardY) { return boardY * zoom + panY; }
    public void reset() { zoom = 1; panX = panY = 0; }
    public void resize(int width, int height) { clamp(width, height); }
    /**
     * Keeps the board point under the anchor fixed while zooming. For example, with zoom 1, pan 0
     * and anchor 100, bx is 100; at zoom 2 panX becomes 100 - 200 = -100, so screenX(100) is still
     * 100.
     */
    public void change(double delta, double anchorX, double anchorY, int width, int height) {
        double bx = x(anchorX), by = y(anchorY);
        zoom = Math.max(1, Math.min(3, zoom + delta));
        panX = anchorX - bx * zoom;
        panY = anchorY - by * zoom;
        clamp(width, height);
    }
    public void pan(double deltaX, double deltaY, int width, int height) {
        panX += deltaX; panY += deltaY; clamp(width, height);
    }
    private void clamp(int width, int height) {
        // Pan must lie between width*(1-zoom) and 0. For example, width 400 at zoom 2 allows -400
        // to 0.
        panX = Math.max(width * (1 - zoom), Math.min(0, panX));
        panY = Math.max(height * (1 - zoom), Math.min(0, panY));
    }
}
