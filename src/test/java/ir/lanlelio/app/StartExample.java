package ir.lanlelio.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches the app on a Robolectric device with the store stand-ins installed and makes
 * the call given as -Dcall='Plugin.method {json}' as the web layer would, printing its answer. Without a
 * call it asks both stores isAvailable.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Host host = new Host(null);
        String given = System.getProperty("call", "").trim();
        String[] calls = given.isEmpty()
                ? new String[] {"BazaarBilling.isAvailable", "MyketBilling.isAvailable"} : new String[] {given};
        for (String call : calls) {
            String[] target = call.split("\\s+", 2);
            int dot = target[0].lastIndexOf('.');
            System.out.println(target[0] + " -> " + host.call(target[0].substring(0, dot),
                    target[0].substring(dot + 1), target.length > 1 ? target[1] : "{}"));
        }
    }
}
