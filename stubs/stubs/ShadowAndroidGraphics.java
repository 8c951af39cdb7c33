// Stand-in for the device's EGL check: Robolectric has no EGL library, so libGDX's
// AndroidGraphics.checkGL20() is answered here as a device with OpenGL ES 2.0 would answer it.
package stubs;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AndroidGraphics.class, isInAndroidSdk = false)
public class ShadowAndroidGraphics {
    @Implementation
    protected boolean checkGL20() {
        return true;
    }
}
