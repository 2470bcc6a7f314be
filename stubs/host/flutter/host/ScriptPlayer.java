// Plays a start script (GUIDE.md "The start") against the app, one line a step, printing what comes back.
package flutter.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the script from the file named by the script system property, else from standard input,
 * and skips blank and # lines. Each line splits into at most four words, the last holding a JSON
 * value. A failing step prints failed and the next step runs. A call waits replyWaitMs (3000 by
 * default) for its reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptPlayer {
    @Test
    public void play() throws Exception {
        PrintStream out = System.out;
        String script = System.getProperty("script", "");
        BufferedReader in = new BufferedReader(script.isEmpty() ? new InputStreamReader(System.in) : new FileReader(script));
        Host host = new Host(out);
        out.println("started " + host.start().getClass().getName());
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            String[] parts = line.split("\\s+", 4);
            try {
                switch (parts[0]) {
                    case "call": {
                        Host.Reply reply = host.call(parts[1], parts[2], Host.parse(parts.length > 3 ? parts[3] : null),
                                Long.getLong("replyWaitMs", 3000));
                        out.println(reply.text());
                        break;
                    }
                    case "answer":
                        host.answer(parts[1], parts[2], Host.parse(parts.length > 3 ? parts[3] : null));
                        break;
                    case "screen":
                        out.print(host.screen());
                        break;
                    case "tap":
                        if (!host.tap(parts[1])) out.println("no view " + parts[1]);
                        break;
                    case "back":
                        host.back();
                        break;
                    case "home":
                        host.home();
                        break;
                    case "view": {
                        String params = line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : null;
                        PlatformView view = host.view(parts[1], Host.parse(params));
                        out.println(view == null ? "no view type " + parts[1] : "view " + view.getView().getClass().getName());
                        break;
                    }
                    case "js": {
                        String arg = line.split("\\s+", 4).length > 3 ? line.split("\\s+", 4)[3] : null;
                        out.println("js " + Host.json(host.js(parts[1], parts[2], arg)));
                        break;
                    }
                    case "push": {
                        JSONObject json = (JSONObject) Host.parse(line.substring(4));
                        Map<String, String> data = new HashMap<>();
                        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            data.put(key, json.getString(key));
                        }
                        host.push(data);
                        break;
                    }
                    case "network":
                        host.network("on".equals(parts[1]));
                        break;
                    case "link":
                        host.link(parts[1]);
                        break;
                    case "seek":
                        if (!host.seek(parts[1], Integer.parseInt(parts[2]))) out.println("no seek bar " + parts[1]);
                        break;
                    case "open": {
                        String extras = line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : null;
                        host.open(parts[1], (Map<String, Object>) StandardMessageCodec.INSTANCE.decodeMessage(Host.parse(extras)));
                        break;
                    }
                    case "ram":
                        ShadowUtils.ramKb = Integer.valueOf(parts[1]);
                        break;
                    case "wait":
                        host.waitFor(Long.parseLong(parts[1]));
                        break;
                    default:
                        out.println("unknown step " + parts[0]);
                }
            } catch (Exception e) {
                out.println("failed " + e);
            }
        }
        // waitFor(0) still pauses and settles once, so output that falls due after the last step
        // is printed.
        host.waitFor(0);
    }
}
