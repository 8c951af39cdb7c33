// Stand-in for the device's OpenGL ES driver: no GL driver runs here, so GL20 and GL10 are
// proxies that hand out fresh handles, report shaders as compiled and draw nothing.
package stubs;

import com.badlogic.gdx.graphics.GL20;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL20 and GL10 proxies that draw nothing: handle creators give new numbers, shader and program
 * status queries read 1 for any parameter, and all else answers zero, false, empty text or null.
 */
public final class GlStub {
    private static final AtomicInteger handles = new AtomicInteger();

    public static GL20 gl20() {
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (proxy, method, args) -> {
            String name = method.getName();
            Class<?> type = method.getReturnType();
            if ((name.startsWith("glCreate") || name.startsWith("glGen")) && type == int.class) {
                return handles.incrementAndGet();
            }
            if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) && args[2] instanceof IntBuffer) {
                IntBuffer params = (IntBuffer) args[2];
                params.put(params.position(), 1);
                return null;
            }
            return zero(type);
        });
    }

    public static GL10 gl10() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> zero(method.getReturnType()));
    }

    private static Object zero(Class<?> type) {
        if (type == String.class) return "";
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        return null;
    }
}
