// Stand-in for the media engine (no native code): replaces the engine's VideoRenderer and its
// I420Frame. A frame holds Y, U and V planes (yuvFrame true) or stands for a texture (yuvFrame
// false, only textureId and samplingMatrix); a camera frame in byte mode also carries the texture
// id the SDK's frame hook returned. Each renderer gets its own frame object and may call
// renderFrameDone when it is done with it.
package cn.rongcloud.rtc.core;

import java.nio.ByteBuffer;

public class VideoRenderer {
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public ByteBuffer[] yuvPlanes;
        public final boolean yuvFrame;
        public final float[] samplingMatrix;
        public int textureId;
        public int rotationDegree;

        public I420Frame(int width, int height, int rotationDegree, int[] yuvStrides,
                         ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
            this.yuvFrame = true;
            this.samplingMatrix = null;
        }

        public I420Frame(int width, int height, int rotationDegree, int textureId,
                         float[] samplingMatrix) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = null;
            this.yuvPlanes = null;
            this.yuvFrame = false;
            this.textureId = textureId;
            this.samplingMatrix = samplingMatrix;
        }

        public int rotatedWidth() {
            return (rotationDegree % 180 == 0) ? width : height;
        }

        public int rotatedHeight() {
            return (rotationDegree % 180 == 0) ? height : width;
        }

        /** Engine side: a frame object of its own over the same pixels. */
        I420Frame copy() {
            I420Frame frame;
            if (yuvFrame && yuvPlanes != null) {
                ByteBuffer[] planes = new ByteBuffer[yuvPlanes.length];
                for (int i = 0; i < planes.length; i++) {
                    planes[i] = yuvPlanes[i].duplicate();
                }
                frame = new I420Frame(width, height, rotationDegree, yuvStrides.clone(), planes);
            } else {
                frame = new I420Frame(width, height, rotationDegree, textureId,
                        samplingMatrix == null ? null : samplingMatrix.clone());
            }
            frame.textureId = textureId;
            return frame;
        }

        @Override
        public String toString() {
            return width + "x" + height + ":" + (yuvFrame ? "yuv" : "texture " + textureId);
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    public static void renderFrameDone(I420Frame frame) {
        frame.yuvPlanes = null;
        frame.textureId = 0;
    }

    private final Callbacks callbacks;
    private volatile boolean disposed;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void dispose() {
        disposed = true;
    }

    void render(I420Frame frame) {
        if (!disposed && callbacks != null) {
            callbacks.renderFrame(frame);
        }
    }
}
