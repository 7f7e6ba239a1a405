/*
 * Checks that AppLog appends to byd_monitor.log in the public Downloads directory, and that
 * turning file_log_enabled off in recording_prefs keeps later lines out of that file.
 */
package R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Robolectric supplies the application, its shared preferences and a writable Downloads directory.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    @Test
    public void fileLineFollowsFileLogSetting() throws Exception {
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "byd_monitor.log");
        AppLog.log("primeira linha");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("primeira linha"));

        // commit writes synchronously, so the next AppLog.log already sees the setting off.
        RuntimeEnvironment.getApplication().getSharedPreferences("recording_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("file_log_enabled", false).commit();
        AppLog.log("segunda linha");
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("segunda linha"));
    }
}
