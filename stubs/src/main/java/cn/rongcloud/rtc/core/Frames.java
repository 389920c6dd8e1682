// Stand-in for the media engine (no native code): frame making and scaling shared by the
// engine's capturers, sources and remote tracks (replaces the native video pipeline).
package cn.rongcloud.rtc.core;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class Frames {
    private Frames() {
    }

    /** An I420 frame whose rows are shaded by frame number n, with flat chroma u and v. */
    static VideoRenderer.I420Frame make(int width, int height, long n, int u, int v) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] y = new byte[width * height];
        for (int row = 0; row < height; row++) {
            Arrays.fill(y, row * width, (row + 1) * width, (byte) (row + n * 4));
        }
        byte[] us = new byte[chromaWidth * chromaHeight];
        byte[] vs = new byte[chromaWidth * chromaHeight];
        Arrays.fill(us, (byte) u);
        Arrays.fill(vs, (byte) v);
        return new VideoRenderer.I420Frame(width, height, 0,
                new int[]{width, chromaWidth, chromaWidth},
                new ByteBuffer[]{ByteBuffer.wrap(y), ByteBuffer.wrap(us), ByteBuffer.wrap(vs)});
    }

    /** The frame at the given size: planes by nearest pixel, a texture by its new size alone. */
    static VideoRenderer.I420Frame scale(VideoRenderer.I420Frame frame, int width, int height) {
        if (frame.width == width && frame.height == height) {
            return frame;
        }
        VideoRenderer.I420Frame out;
        if (frame.yuvFrame && frame.yuvPlanes != null) {
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            out = new VideoRenderer.I420Frame(width, height, frame.rotationDegree,
                    new int[]{width, chromaWidth, chromaWidth},
                    new ByteBuffer[]{
                        scalePlane(frame.yuvPlanes[0], frame.yuvStrides[0], frame.width, frame.height,
                                width, height),
                        scalePlane(frame.yuvPlanes[1], frame.yuvStrides[1], (frame.width + 1) / 2,
                                (frame.height + 1) / 2, chromaWidth, chromaHeight),
                        scalePlane(frame.yuvPlanes[2], frame.yuvStrides[2], (frame.width + 1) / 2,
                                (frame.height + 1) / 2, chromaWidth, chromaHeight)});
        } else {
            out = new VideoRenderer.I420Frame(width, height, frame.rotationDegree, frame.textureId,
                    frame.samplingMatrix);
        }
        out.textureId = frame.textureId;
        return out;
    }

    private static ByteBuffer scalePlane(ByteBuffer src, int stride, int srcWidth, int srcHeight,
                                         int width, int height) {
        byte[] dst = new byte[width * height];
        for (int row = 0; row < height; row++) {
            int srcRow = row * srcHeight / height;
            for (int col = 0; col < width; col++) {
                dst[row * width + col] = src.get(srcRow * stride + col * srcWidth / width);
            }
        }
        return ByteBuffer.wrap(dst);
    }

    /** Bytes a rate-controlled encoder at kbps spends on a frame shown for intervalNs. */
    static int encodedSize(int kbps, long intervalNs) {
        return (int) Math.max(1, (long) kbps * 1000 / 8 * intervalNs / 1000000000L);
    }
}
