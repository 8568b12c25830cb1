/*
 * Tests the file logger obtained through SdkClient. A debug call writes to a file named after
 * today's date, whose first line is the version info. When the directory already holds maxFiles
 * logs, the oldest is deleted so that the count stays at maxFiles.
 */
package app.remote.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;

import app.remote.SdkClient;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    Logger logger;
    File dir;

    @Before
    public void setUp() {
        // The singleton is cleared so the logger is rebuilt with this test's context and config.
        Logger.instance = null;
        SdkClient client = new SdkClient();
        client.initSDK(new ContextWrapper(RuntimeEnvironment.getApplication()));
        logger = client.logger;
        dir = new File(logger.config.dirPath);
    }

    File debugAndWait() {
        logger.debug("hello %d", 1);
        // Writes are posted to the file handler's looper; idling it finishes them before the
        // log_yyyy-MM-dd.log file is checked.
        shadowOf(logger.fileHandler.getLooper()).idle();
        return new File(dir, "log_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
    }

    @Test
    public void debugWritesADatedFileThatStartsWithTheVersionLine() throws Exception {
        List<String> lines = Files.readAllLines(debugAndWait().toPath());
        assertEquals(logger.fileHandler.getVersionInfo(logger.context), lines.get(0));
        assertTrue(lines.get(1), lines.get(1).endsWith(" - hello 1"));
    }

    @Test
    public void theOldestFileGoesWhenMaxFilesAreThere() throws Exception {
        dir.mkdirs();
        // This creates maxFiles dated files from 2020-01-10 onward; today's file makes one too
        // many, so log_2020-01-10.log, the oldest, is removed.
        for (int day = 10; day < 10 + logger.config.maxFiles; day++) {
            new File(dir, "log_2020-01-" + day + ".log").createNewFile();
        }
        assertTrue(debugAndWait().exists());
        assertFalse(new File(dir, "log_2020-01-10.log").exists());
        assertEquals(logger.config.maxFiles, dir.listFiles().length);
    }
}
