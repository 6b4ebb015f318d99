/*
 * Stand-in for the native streaming engine, which can't be had: AudioRecoder's native method.
 * Sound goes to the engine that owns the recorder's handle.
 */
package host;

import com.hm.wokan.media.AudioRecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = AudioRecoder.class, isInAndroidSdk = false)
public class ShadowAudioRecoder {

    @RealObject
    private AudioRecoder recoder;

    @Implementation
    protected void ProvideData(byte[] data, int sampleCount, int bytesPerSample, int networkDelay,
            int samplingFreqHz) {
        ShadowMediaEngine engine = ShadowMediaEngine.of(recoder.getNativeAudioRecoder());
        if (engine != null) {
            engine.audioSent(sampleCount * bytesPerSample);
        }
    }
}
