/*
 * Checks that permission queries report only what the test manifest grants. Also checks that the
 * all-files storage check falls back to a write test, which fails or succeeds with the shadowed
 * external storage state.
 */
package com.unity3d.tools.device.permission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    @Test
    public void onlyPermissionsTheManifestRequestsAreGranted() {
        assertTrue(PermissionUtils.isPermissionGranted(Manifest.permission.INTERNET));
        assertFalse(PermissionUtils.isPermissionGranted(Manifest.permission.CAMERA));
        // INTERNET is granted and CAMERA is not, so the array check fails as soon as one entry is
        // not granted.
        assertFalse(PermissionUtils.arePermissionsGranted(
                new String[]{Manifest.permission.INTERNET, Manifest.permission.CAMERA}));
    }

    /** The host has no storage volume for isExternalStorageManager, so the write test answers. */
    @Test
    public void allFilesAccessFallsBackToAWriteTest() {
        // With storage removed the write test cannot pass; mounting it flips both storage answers
        // to true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(StorageAccess.hasAllFilesAccess());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(StorageAccess.hasAllFilesAccess());
        assertTrue(PermissionUtils.hasStoragePermission());
    }
}
