// The start command's entry: runs the script player under Robolectric (the Android host) and exits.
package flutter.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ScriptPlayer.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
