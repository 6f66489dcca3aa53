package host;

import android.os.Environment;
import android.os.StatFs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Host stand-in: Robolectric's StatFs shadow answers 0 for a path that nobody registered. A device answers with its
 * storage: for the data directory this shadow answers, each time the app asks, with the size and free space of the
 * machine's file system that the app's own data directory lies on, and keeps the rest of Robolectric's shadow.
 */
@Implements(StatFs.class)
public class ShadowStorageSize extends ShadowStatFs {
    @Implementation
    @Override
    protected void restat(String path) {
        if (Environment.getDataDirectory().getPath().equals(path)) {
            File data = RuntimeEnvironment.getApplication().getDataDir();
            registerStats(path, (int) (data.getTotalSpace() / BLOCK_SIZE), (int) (data.getFreeSpace() / BLOCK_SIZE),
                    (int) (data.getUsableSpace() / BLOCK_SIZE));
        }
        super.restat(path);
    }
}
