// The start: runs the app under Robolectric as Android launches it, with the media stand-in holding
// the image files of the folder that -Dphotos names, and reads the web side's calls from standard input.
package device;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.addImages(new File(System.getProperty("photos", ".")));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            try {
                host.input(line).forEach(System.out::println);
            } catch (JSONException exception) {
                System.out.println("(options are not a JSON object: " + exception.getMessage() + ")");
            }
        }
        host.destroy();
    }
}
