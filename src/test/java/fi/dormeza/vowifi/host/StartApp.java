package fi.dormeza.vowifi.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app on the simulated phone from a launcher of its manifest, the way a phone
 * does, and prints each screen it shows (with a PNG under target/screens). Not a test; run it with
 * {@code mvn test -Dtest=StartApp [-Dlauncher=LaunchActivityMessaging] [-Dseconds=5]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() {
        Phone.setUp();
        String launcher = System.getProperty("launcher", "LaunchActivityMain");
        long seconds = Long.parseLong(System.getProperty("seconds", "5"));
        new AppHost().report(true, new File("target/screens"))
                .launch(launcher)
                .run(seconds * 1000);
    }
}
