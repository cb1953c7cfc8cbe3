/*
 * STAND-IN: part of the stand-in for the vendor's VoIP engine (see PortSipSdk.java).
 * The view the engine draws a video stream into. This stand-in draws nothing.
 */
package com.portsip;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

public class PortSIPVideoRenderer extends SurfaceView {
    public enum ScalingType {
        SCALE_ASPECT_FIT
    }

    public PortSIPVideoRenderer(Context context) {
        super(context);
    }

    public PortSIPVideoRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScalingType(ScalingType scalingType) {
        Log.i("PortSipSdk", "PortSIPVideoRenderer.setScalingType(" + scalingType + ")");
    }

    public void release() {
        Log.i("PortSipSdk", "PortSIPVideoRenderer.release()");
    }
}
