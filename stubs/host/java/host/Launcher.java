/*
 * The README's start command (mvn test -Dtest=Launcher): Robolectric as the Android host launches the app against
 * the replacement server, runs it until the store home is in front, prints the screen and writes
 * target/start-screen.png.
 */
package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        System.out.println("replacement server: " + AndroidHost.startServer().baseUrl());
        AndroidHost host = new AndroidHost();
        host.launch();
        Activity front = host.runUntil(com.zenvator.tabletlib.BookStoreListV2.class, 60000);
        for (int i = 0; i < 25; i++) {
            host.step();
        }
        front = host.front();
        System.out.println("activity in front: " + front.getClass().getName());
        System.out.println("texts on the screen:");
        for (String t : AndroidHost.texts(front)) {
            System.out.println("  " + t);
        }
        File png = new File("target/start-screen.png");
        AndroidHost.screenshot(front, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
