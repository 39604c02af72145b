/*
 * Writes a crash report for a clone package, then reads the file back from the crash directory on
 * external storage to check its first line.
 */
package com.zenberia.multispace.util.crash;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zenberia.multispace.base.AppEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void cloneCrashWritesReport() throws Exception {
        // Storage is reported as mounted before the write, because the report is read from under
        // the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CrashHandler.getInstance().writeReport(new IllegalStateException("boom"), 0, "com.clone", "2.1", "64");
        File report = new File(new File(Environment.getExternalStorageDirectory(),
                AppEnvironment.StoragePaths.CRASH_DIR), "crash_report");
        String text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        // The first line joins its fields with ===: a leading 6, multispace, the package, the
        // version, the last argument and the exception's toString, followed by a newline.
        assertTrue(text, text.startsWith("6===multispace===com.clone===2.1===64===java.lang.IllegalStateException: boom\n"));
    }
}
