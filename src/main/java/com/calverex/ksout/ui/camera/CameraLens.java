/*
 * Holds per-camera display settings for the front and back cameras: a camera rotation, a frame
 * rotation and a clip value for each. Instances are made only through Builder, which fills one
 * object field by field. The values are stored as given, with no range checks.
 */
package com.calverex.ksout.ui.camera;

/**
 *  为摄像机定义的属性
 */

public class CameraLens
{
    public int frontCameraRotation;
    public int frontFrameRotation;
    public int frontClip;

    public int backCameraRotation;
    public int backFrameRotation;
    public int backClip;

    private CameraLens(){}

    public static class Builder
    {
        /**
         * The single instance every setter writes into; build() returns this same object, so
         * setters called after build() still change the lens already handed out.
         */
        CameraLens target=null;
        public Builder(){target=new CameraLens();}
        public Builder frontCameraRotation(int _frontCameraRotation){target.frontCameraRotation=_frontCameraRotation;return this;}
        public Builder frontFrameRotation(int _frontFrameRotation){target.frontFrameRotation=_frontFrameRotation;return this;}
        public Builder frontClip(int _frontClip){target.frontClip=_frontClip;return this;}
        public Builder backCameraRotation(int _backCameraRotation){target.backCameraRotation=_backCameraRotation;return this;}
        public Builder backFrameRotation(int _backFrameRotation){target.backFrameRotation=_backFrameRotation;return this;}
        public Builder backClip(int backClip){target.backClip=backClip;return this;}
        public CameraLens build(){return target;}
    }
}
