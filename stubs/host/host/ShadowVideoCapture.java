/*
 * Stand-in for the native streaming engine, which can't be had: VideoCapture's native methods.
 * Frames go to the engine that owns the capture's handle; no receiver ever asks for a key frame.
 */
package host;

import com.hm.wokan.media.VideoCapture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = VideoCapture.class, isInAndroidSdk = false)
public class ShadowVideoCapture {

    @RealObject
    private VideoCapture capture;

    @Implementation
    protected void ProvideCameraFrame(int width, int height, byte[] frame, int length,
            boolean encoded, boolean keyFrame) {
        long handle = ReflectionHelpers.getField(capture, "nativeVideoCapture");
        ShadowMediaEngine engine = ShadowMediaEngine.of(handle);
        if (engine != null) {
            engine.videoSent(frame, length);
        }
    }

    @Implementation
    protected boolean needKeyFrame() {
        return false;
    }
}
