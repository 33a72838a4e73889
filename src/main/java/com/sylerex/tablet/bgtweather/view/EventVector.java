/*
 * Records the positions of one or two touch pointers from a MotionEvent and derives the pinch
 * distance, slope and midpoint, plus angles between vectors for zoom and rotation gestures. With
 * two pointers, the constructor stores both and calls resetParemeter, which orders them so that
 * start has the smaller x and then computes length, slope and center. With one pointer, start is
 * (0,0), only end holds the touch, and the derived fields stay 0. The angle methods compare this
 * vector with a newer EventVector and return degrees in [0,180] from the arccosine of the
 * normalized dot product.
 */
package com.sylerex.tablet.bgtweather.view;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * 描述:手势向量类，主要用于放大缩小和旋转
 */
public class EventVector {

    private static final String TAG = "EventVector";

    // 记录手势(双指)开始位置
    public float startX;

    public float startY;

    // 记录手势(双指)结束位置
    public float endX;

    public float endY;

    // 手势间距离
    public float length;

    public float centerX;

    public float centerY;

    public float slop;

    // EventVector 构造函数
    public EventVector(MotionEvent event) {
        // Any pointer count other than one or two leaves every field at 0.
        if (event.getPointerCount() == 2) {
            startX = event.getX(0);
            startY = event.getY(0);
            endX = event.getX(1);
            endY = event.getY(1);
            resetParemeter();
        } else if (event.getPointerCount() == 1) {
            // A start of (0,0) marks a single-pointer vector, and resetParemeter relies on that
            // marker.
            startX = 0;
            startY = 0;
            endX = event.getX(0);
            endY = event.getY(0);
        }

    }

    // Reset Vector object
    public void resetParemeter() {
        // 限定一下start位置坐标大小
        if (startX > endX) {
            // Both coordinates are swapped together, so start becomes the left pointer: start
            // (300,50) and end (100,200) become start (100,200) and end (300,50).
            float tempX = 0;
            tempX = startX;
            startX = endX;
            endX = tempX;
            float tempY = 0;
            tempY = startY;
            startY = endY;
            endY = tempY;
        }
        // A left pointer at exactly x=0 also skips this block, so length, slope and center keep
        // their earlier values.
        if (startX != 0) {
            // 获取手势间距离(公式：两线段的长的平方和根号下)
            float dx = endX - startX;
            float dy = endY - startY;
            // Example: start (100,100) and end (130,140) give dx 30, dy 40, length 50, slope about
            // 1.333 and center (115,120). The 1e-6 added to dx keeps a vertical pair from dividing
            // by zero.
            length = (float) Math.sqrt(dx * dx + dy * dy);
            // 斜率
            slop = dy / (dx + 0.000001f);
            // 中心位置
            centerX = (startX + endX) / 2;
            centerY = (startY + endY) / 2;
        }
    }

    // 获取Length
    public float getLength() {
        return length;
    }

    // 获取Slop
    public float getSlop() {
        return slop;
    }

    // 计算箭头向量夹角
    public double calVirticleAngleOfVector(View view, EventVector newVector) {
        // Both angles pivot on this vector's start. angle1 measures this end and angle2 measures
        // the new vector's end, so the result is their difference in degrees, between -180 and
        // 180.
        double angle1 = getAngleFromVirticle(view, this.startX, this.startY, this.endX, this.endY);
        Log.v(TAG, "angle1 = " + angle1);

        double angle2 = getAngleFromVirticle(view, this.startX, this.startY, newVector.endX, newVector.endY);
        Log.v(TAG, "angle2 = " + angle2);

        Log.v(TAG, "angle1 - angle2 = " + (angle1 - angle2));

        return angle1 - angle2;
    }

    /**
     * Flips y to count upward from the bottom of the view and measures the point against a
     * reference vector from the center straight up to the top edge. Example: view height 1000 and
     * center (200,600) flip to centerY 400, giving v1 (0,600). The point (300,500) gives v2
     * (100,100) and cos 0.707, so the angle is 45°.
     */
    private double getAngleFromVirticle(View view, float centerX, float centerY, float x, float y) {

        Log.i(TAG, "x = " + x);
        Log.i(TAG, "y = " + y);

        float topX = centerX;
        float topY = view.getHeight();

        Log.i(TAG, "topX = " + topX);
        Log.i(TAG, "topY = " + topY);

        centerY = view.getHeight() - centerY;
        y = view.getHeight() - y;

        Log.i(TAG, "centerX = " + centerX);
        Log.i(TAG, "centerY = " + centerY);

        // 原向量1
        float v1x = topX - centerX;
        float v1y = topY - centerY;

        // 新向量1
        // 控制x轴的正负
        if (x <= centerX) {
            // A point left of the center gets v2x 0, so its angle is 0° when above the center and
            // 180° when below.
            x = centerX;
        }
        float v2x = x - centerX;
        float v2y = y - centerY;

        float product = v1x * v2x + v1y * v2y;

        // 计算两向量夹角(公式：余弦=两向量点积/(向量1长度*向量2长度))
        float cosM = 0;
        float v1Leng = 0;
        float v2Leng = 0;

        v1Leng = (float) Math.sqrt(v1x * v1x + v1y * v1y);
        v2Leng = (float) Math.sqrt(v2x * v2x + v2y * v2y);
        // If the point equals the center, v2Leng is 0 and cosM is NaN, and acos returns NaN.
        // Float rounding can push cosM just past ±1, so it is clamped.
        cosM = Math.max(-1f, Math.min(1f, (product) / (v1Leng * v2Leng)));

        Log.i(TAG, "cosM = " + cosM);

        // 余弦值转为角度
        double angleM = Math.acos(cosM) * 180.0 / Math.PI;

        // 返回角度值
        return angleM;
    }

    // 计算向量1和向量2夹角
    public double calNormalAngleofVector(EventVector newVector) {
        // 原向量1
        float v1x = this.startX - this.endX;
        // Both vectors pivot on this end point. Example: this start (0,0), this end (100,0) and
        // new end (100,100) give v1 (-100,0) and v2 (0,100), a dot product of 0 and an angle of
        // 90°.
        float v1y = this.startY - this.endY;

        // 新向量2
        float v2x = newVector.endX - this.endX;
        float v2y = newVector.endY - this.endY;

        // 计算两向量夹角(公式：余弦=两向量点积/(向量1长度*向量2长度))
        float product = v1x * v2x + v1y * v2y;
        float cosM = 0;
        float v1Leng = 0;
        float v2Leng = 0;

        v1Leng = (float) Math.sqrt(v1x * v1x + v1y * v1y);
        v2Leng = (float) Math.sqrt(v2x * v2x + v2y * v2y);
        // If the new end equals this end, v2Leng is 0 and the result is NaN, which Math.max and
        // Math.min pass through unchanged.
        cosM = Math.max(-1f, Math.min(1f, (product) / (v1Leng * v2Leng)));

        // 余弦值转为角度
        double angleM = Math.acos(cosM) * 180.0 / Math.PI;

        // 返回角度值
        return angleM;
    }
    
    protected void finalize()throws Throwable
    {
        // Only logs when the object is collected.
        Log.e(TAG, "finalize()..................");
        super.finalize();
    }
    
}
