/*
 * The example host's session: reads lines "commandName {json args}" or "result <code> [uri]"
 * from standard input and prints how each invoke settled. Run by JUnitCore (see README.md).
 */
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleSession {
    @Test
    public void run() throws Exception {
        final PluginHost host = new PluginHost();
        host.requireConsent();
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            final String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (parts[0].equals("result")) {
                System.out.println(PluginHost.describe(host.result(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : null)));
            } else {
                final String args = line.trim().substring(parts[0].length()).trim();
                System.out.println(PluginHost.describe(host.call(parts[0], args.isEmpty() ? "{}" : args)));
            }
        }
    }
}
