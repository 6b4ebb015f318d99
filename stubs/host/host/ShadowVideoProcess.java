/*
 * Stand-in for the native media library, which can't be had: VideoProcess.process converts a
 * 4:2:0 frame between I420, YV12, NV21 and NV12 (FourCC ordinals) and rotates it clockwise by 0,
 * 90, 180 or 270 degrees into dst. Source and destination may be the same array.
 */
package host;

import com.hm.wokan.media.VideoProcess;
import com.hm.wokan.media.VideoProcess.FourCC;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = VideoProcess.class, isInAndroidSdk = false)
public class ShadowVideoProcess {

    @Implementation
    protected static boolean process(int width, int height, byte[] frame, int size, byte[] dstFrame,
            int orientation, int srcFourCC, int dstFourCC) {
        int ySize = width * height;
        int cSize = (width / 2) * (height / 2);
        if (size < ySize + 2 * cSize || frame.length < size || dstFrame.length < ySize + 2 * cSize
                || orientation % 90 != 0 || orientation < 0 || orientation >= 360) {
            return false;
        }
        byte[] y = Arrays.copyOfRange(frame, 0, ySize);
        byte[] u = new byte[cSize];
        byte[] v = new byte[cSize];
        FourCC src = FourCC.values()[srcFourCC];
        for (int i = 0; i < cSize; i++) {
            switch (src) {
            case I420: u[i] = frame[ySize + i]; v[i] = frame[ySize + cSize + i]; break;
            case YV12: v[i] = frame[ySize + i]; u[i] = frame[ySize + cSize + i]; break;
            case NV12: u[i] = frame[ySize + 2 * i]; v[i] = frame[ySize + 2 * i + 1]; break;
            case NV21: v[i] = frame[ySize + 2 * i]; u[i] = frame[ySize + 2 * i + 1]; break;
            }
        }
        y = rotate(y, width, height, orientation);
        u = rotate(u, width / 2, height / 2, orientation);
        v = rotate(v, width / 2, height / 2, orientation);
        System.arraycopy(y, 0, dstFrame, 0, ySize);
        FourCC dst = FourCC.values()[dstFourCC];
        for (int i = 0; i < cSize; i++) {
            switch (dst) {
            case I420: dstFrame[ySize + i] = u[i]; dstFrame[ySize + cSize + i] = v[i]; break;
            case YV12: dstFrame[ySize + i] = v[i]; dstFrame[ySize + cSize + i] = u[i]; break;
            case NV12: dstFrame[ySize + 2 * i] = u[i]; dstFrame[ySize + 2 * i + 1] = v[i]; break;
            case NV21: dstFrame[ySize + 2 * i] = v[i]; dstFrame[ySize + 2 * i + 1] = u[i]; break;
            }
        }
        return true;
    }

    /** Turns a width x height plane clockwise; at 90 and 270 the result is height wide. */
    private static byte[] rotate(byte[] plane, int width, int height, int orientation) {
        byte[] out = new byte[plane.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int to;
                switch (orientation) {
                case 90: to = col * height + (height - 1 - row); break;
                case 180: to = (height - 1 - row) * width + (width - 1 - col); break;
                case 270: to = (width - 1 - col) * height + row; break;
                default: to = row * width + col; break;
                }
                out[to] = plane[row * width + col];
            }
        }
        return out;
    }
}
