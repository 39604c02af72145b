/*
 * Points CpuInfoHelper at a temporary cpuinfo file whose model name and Hardware fields are blank,
 * then checks that both readers handle the empty values.
 */
package com.zenberia.multispace.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpuInfoHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void emptyFieldsGiveEmptyValues() throws Exception {
        File info = tmp.newFile("cpuinfo");
        Files.write(info.toPath(), "processor\t: 0\nmodel name\t:\nHardware\t:\n".getBytes("UTF-8"));
        // The file path is a private static field. It is swapped by reflection and restored in
        // finally, so later tests see the original path.
        Field path = CpuInfoHelper.class.getDeclaredField("cpuInfoPath");
        path.setAccessible(true);
        Object given = path.get(null);
        path.set(null, info.getPath());
        try {
            assertEquals("", CpuInfoHelper.getHardwareDescription());
            // The summary must still be built when the fields are blank; only its closing
            // parenthesis is asserted.
            assertTrue(CpuInfoHelper.getCpuSummary().endsWith(")"));
        } finally {
            path.set(null, given);
        }
    }
}
