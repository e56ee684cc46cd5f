/*
 * Holds one mutable point of the indicator marker: a centre x and y and a radius, plain floats
 * stored without checks.
 */
package com.dorvito.screen.recorder.main.live.common.guide.indicator;

public class SpringPoint {
    private float x;
    private float y;
    private float radius;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
