/*
 * Part of the phone stand-in (see Device): a camera whose sensor orientation stays as the device
 * reports it. Robolectric's own camera writes the display orientation into the camera's info,
 * which no device does.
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

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }
}
