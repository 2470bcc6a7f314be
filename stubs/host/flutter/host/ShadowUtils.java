// The device's memory, as the host plays the device: Utils.getMemorySizeInBytes reads the machine's /proc/meminfo
// unless the script (`ram <kB>`) or a test has set the device's RAM (robolectric.properties applies this shadow).
package flutter.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.sollario.feedapp.utils.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(Utils.class)
public class ShadowUtils {
    public static Integer ramKb;

    @Resetter
    public static void reset() {
        ramKb = null;
    }

    @Implementation
    protected static int getMemorySizeInBytes() {
        return ramKb != null ? ramKb : reflector(UtilsReflector.class).getMemorySizeInBytes();
    }

    @ForType(Utils.class)
    interface UtilsReflector {
        @Static
        @Direct
        int getMemorySizeInBytes();
    }
}
