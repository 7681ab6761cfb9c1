// Stand-in for the face SDK's image holder: pixel data with its size, format (1 BGR, 2 NV21,
// 3 RGBA) and the rotation, in degrees, that turns it upright.
package com.megvii.facepp.multi.sdk;

public class FacePPImage {

    private byte[] data;
    private int width;
    private int height;
    private int mode;
    private int angle;

    private FacePPImage() {
    }

    /**
     * @return whether the data holds a whole image of the given size and format
     */
    public boolean checkContent() {
        if (data == null || width <= 0 || height <= 0) {
            return false;
        }
        switch (mode) {
            case 1:
                return data.length >= width * height * 3;
            case 2:
                return data.length >= width * height * 3 / 2;
            case 3:
                return data.length >= width * height * 4;
            default:
                return false;
        }
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMode() {
        return mode;
    }

    public int getAngle() {
        return angle;
    }

    public static class Builder {

        private final FacePPImage image = new FacePPImage();

        public Builder setData(byte[] data) {
            image.data = data;
            return this;
        }

        public Builder setWidth(int width) {
            image.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            image.height = height;
            return this;
        }

        public Builder setMode(int mode) {
            image.mode = mode;
            return this;
        }

        public Builder setRotation(int rotation) {
            image.angle = rotation;
            return this;
        }

        public FacePPImage build() {
            return image;
        }
    }
}
