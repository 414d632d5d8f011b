/*
 * Tests NativeGallery.saveMedia and the permission path through the app's UnityPlayerActivity,
 * which forwards permission answers to NativeGallery. Listener calls go onto a blocking queue and
 * are read with a timeout, since they may arrive after saveMedia returns. Cases cover an image
 * going into an album folder under DCIM, a video going straight to Movies, a missing source, and a
 * save without write permission, where the request's answer must reach the listener once.
 */
package com.tortanix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.zentertain.unity.tortanix.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NativeGalleryTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final byte[] BYTES = {1, 2, 3};

    /**
     * poll with a timeout lets the test wait for a callback that comes later, and returns null if
     * none came.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final UtilsListener listener = new UtilsListener() {
        public void onSucceedInSavingToGallery(boolean isImage) { heard.add("saved " + isImage); }
        public void onFailedToSaveToGallery(boolean isImage) { heard.add("failed " + isImage); }
        public void onSucceedInGrantingPermissionToGallery() { heard.add("granted"); }
        public void onFailedToGrantPermissionToGallery() { heard.add("refused"); }
    };
    private UnityPlayerActivity game;

    @Before
    public void startGame() {
        game = Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    /**
     * Grants the write permission before writing, so saveMedia copies at once instead of asking.
     */
    private File source(String name) throws Exception {
        shadowOf(game.getApplication()).grantPermissions(WRITE);
        File file = new File(game.getCacheDir(), name);
        Files.write(file.toPath(), BYTES);
        return file;
    }

    private String next() throws InterruptedException {
        return heard.poll(5, TimeUnit.SECONDS);
    }

    /**
     * A completed save leaves an identical copy, deletes the source and hands the copy's path to
     * the media scanner.
     */
    private static void assertSaved(File source, File copy) throws Exception {
        assertArrayEquals(BYTES, Files.readAllBytes(copy.toPath()));
        assertFalse(source.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getPath()));
    }

    @Test
    public void imageIsCopiedToGalleryScannedAndSourceDeleted() throws Exception {
        File shot = source("shot.png");
        NativeGallery.saveMedia("MyGame", shot.getPath(), true, listener);
        assertEquals("saved true", next());
        // Images go into a folder named after the album under DCIM, e.g. DCIM/MyGame/shot.png.
        assertSaved(shot, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MyGame/shot.png"));
    }

    @Test
    public void videoGoesToMoviesAndMissingSourceFails() throws Exception {
        File clip = source("clip.mp4");
        NativeGallery.saveMedia("MyGame", clip.getPath(), false, listener);
        assertEquals("saved false", next());
        // Videos land directly in Movies with no album folder, e.g. Movies/clip.mp4.
        assertSaved(clip, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4"));

        // A source never written reports failure, still flagged as an image.
        NativeGallery.saveMedia("MyGame", new File(game.getCacheDir(), "none.png").getPath(), true, listener);
        assertEquals("failed true", next());
    }

    @Test
    public void withoutPermissionSaveAsksAndTheAnswerReachesTheListenerOnce() throws Exception {
        // Written without granting the permission, so saveMedia requests it and leaves the source
        // in place.
        File shot = new File(game.getCacheDir(), "shot.png");
        Files.write(shot.toPath(), BYTES);
        NativeGallery.saveMedia("MyGame", shot.getPath(), true, listener);
        PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(0x7F1D, request.requestCode);
        assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);
        assertTrue(shot.exists());

        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // The answer comes in through the activity as Android would deliver it; the first grant
        // reaches the listener, and a repeat answer to the same request is expected to be ignored,
        // so the 200 ms poll returns null.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals("granted", next());
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertNull(heard.poll(200, TimeUnit.MILLISECONDS));

        // A new save arms the request again, and a denial now reports refused.
        NativeGallery.saveMedia("MyGame", shot.getPath(), true, listener);
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("refused", next());
    }
}
