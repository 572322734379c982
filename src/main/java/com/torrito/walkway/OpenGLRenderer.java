/*
 * Draws a single arrow that turns to follow a rotation angle, using OpenGL ES 1.0 fixed-function
 * calls. The GLSurfaceView calls onSurfaceCreated once to fill the vertex buffer. It calls
 * onSurfaceChanged on each resize to set an aspect-correct orthographic projection, and
 * onDrawFrame each frame. onDrawFrame reads the angle from DirectionAnalysis and rotates the arrow
 * about the screen's Z axis. setArrowColor swaps the fill color that the next frame uses.
 */
package com.torrito.walkway;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer  implements GLSurfaceView.Renderer {
    private static String TAG = "CaretGLRenderer";
    private float mRatio = 0.3f;
    Context mContext;
    /**
     * Byte-style 0-255 components divided by 255 into the 0..1 range glColor4f expects; alpha is
     * supplied separately at draw time.
     */
    float[] arrow_color = {0x00/255.0f, 0x33/255.0f, 0xcc/255.0f};

    public OpenGLRenderer(Context ctxt) {
        mContext  = ctxt;
    }

    private FloatBuffer triangleVB;

    private void initShapes() {
        // Four vertices: tip, right corner, a notch point just above the origin, left corner.
        // Drawn as a fan from the tip they make triangles (0,1,2) and (0,2,3), an arrowhead with
        // an indented base.
        float triangleCoords[] = {
                // X, Y, Z
                0.0f,  0.4f, 0.0f,

                0.1f, 0.0f, 0.0f,
                0.0f, 0.05f, 0.0f,
                -0.1f, 0.0f, 0.0f
        };

        // Four bytes per float, in a direct buffer with native byte order so GL can read it
        // outside the Java heap.
        ByteBuffer vbb = ByteBuffer.allocateDirect(triangleCoords.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        triangleVB = vbb.asFloatBuffer();
        triangleVB.put(triangleCoords);
        // Rewinds so glVertexPointer starts reading at the first coordinate rather than past the
        // end.
        triangleVB.position(0);

    }
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {


        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.1f);
        initShapes();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    }


    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();



        // The shorter side spans ±ratio and the longer ±1. A 1080x1920 portrait view gives ratio
        // 0.5625 and an x range of ±0.5625, so the arrow keeps its shape. Near 3 and far 7 bracket
        // the origin, which sits 5 units from the eye.
        if(width > height) {
            mRatio = (float)height/width;
            gl.glOrthof(-1, 1, -mRatio, mRatio, 3, 7);
        }else{
            mRatio = (float)width/height;
            gl.glOrthof(-mRatio, mRatio, -1, 1, 3, 7);

        }
     }

    public void setArrowColor(float[] v){
        arrow_color = v;
    }


    public void onDrawFrame(GL10 gl) {
        float norDirection = (float) DirectionAnalysis.getRotation();


        // Returns before clearing or drawing while no valid rotation is available.
        if (norDirection == DirectionAnalysis.INVALID_ROTATION)
            return;


        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);


        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
            // Eye at z=5 looking at the origin with +Y up, so the arrow lies at depth 5, inside
            // the 3..7 clip range.
            GLU.gluLookAt(gl, 0, 0f, 5f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        gl.glRotatef(norDirection,0,0,1);



        gl.glColor4f(arrow_color[0], arrow_color[1], arrow_color[2], 0.6f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, triangleVB);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);

        gl.glLineWidth(3.0f);
        // Outlines the same four vertices as a closed loop, drawn after the fill so it sits on
        // top.
        gl.glColor4f(0.0f, 0.0f, 0.1f,0.0f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, triangleVB);
        gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);
    }


}
