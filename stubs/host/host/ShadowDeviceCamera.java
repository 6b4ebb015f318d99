/*
 * Part of the phone stand-in (see Device): a camera whose sensor orientation stays as the device
 * reports it. Robolectric's own camera writes the display orientation into the camera's info,
 * which no device does. Like a device's camera, it refuses parameters with a focus mode that it
 * doesn't list.
 */
package host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    private int displayOrientation;

    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode())) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }
}
