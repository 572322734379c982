/*
 * An OpenGL ES 1 surface that draws the arrow with OpenGLRenderer on top of other views. It uses
 * an alpha-capable config and an RGBA_8888 surface so areas it leaves transparent show the content
 * beneath. It draws only when requestRender is called, and setColor passes new colours through to
 * the renderer.
 */
package com.torrito.walkway;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class BasicGLSurfaceView extends GLSurfaceView {

    public static final String TAG = "BasicGLSurfaceView";
    private OpenGLRenderer mRenderer;
    public float[] color    = {0.0f, 0.2f, 0.8f};
    public float[] color_lo = {0.0f, 0.2f, 0.8f};
    public float[] color_hi = {0.0f, 0.6f, 0.8f};

    public BasicGLSurfaceView(Context context) {
        super(context);

        setEGLContextClientVersion(1);
        setZOrderOnTop(true);

        //Set transparent background
        setEGLConfigChooser(8,8,8,8,16,0);
        getHolder().setFormat(PixelFormat.RGBA_8888);

        mRenderer = new OpenGLRenderer(context);

        setRenderer(mRenderer);
        // Frames are drawn only on request; DirectionAnalysis calls requestRender on every tick
        // after setting the colour.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public BasicGLSurfaceView(Context context, AttributeSet att) {
        super(context, att);

        setEGLContextClientVersion(1);
        setZOrderOnTop(true);

        //Set transparent background
        setEGLConfigChooser(8,8,8,8,16,0);
        getHolder().setFormat(PixelFormat.RGBA_8888);

        mRenderer = new OpenGLRenderer(context);

        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setColor(float[] colorin) {
        // Stores the caller's array itself, so DirectionAnalysis can compare color by reference
        // against color_hi and color_lo.
        color = colorin;
        mRenderer.setArrowColor(color);
    }

}
