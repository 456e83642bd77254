package com.obsalin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {
    // the device's media and download providers: the path that they hold is the Uri and selection asked for
    public static class PathProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{uri.getPath() + (selection == null ? "" : "?" + selection)});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Activity activity;
    private File dir;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir = Files.createTempDirectory("files").toFile();
        for (String authority : new String[]{"media", "downloads"}) {
            Robolectric.buildContentProvider(PathProvider.class).create(authority);
        }
        for (String authority : new String[]{"com.android.providers.media.documents", "com.android.providers.downloads.documents"}) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            info.packageName = authority;
            info.name = "Documents";
            shadowOf(activity.getPackageManager()).addOrUpdateProvider(info);
            shadowOf(activity.getPackageManager()).addIntentFilterForProvider(new ComponentName(authority, "Documents"),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
    }

    private File file(String name, int bytes) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    // a content Uri that no provider answers for: its path is copied into the app's files
    private Uri unreadable(String name, int bytes) {
        Uri uri = Uri.parse("content://com.example.files/shared/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[bytes]));
        return uri;
    }

    @Test
    public void filesAndFolders() throws Exception {
        String path = dir + "/a/b";
        assertTrue(FileHelper.creatSDDir(path).isDirectory());
        assertTrue(FileHelper.creatSDFile(path + "/c.txt").isFile());
        assertTrue(FileHelper.isFileExist(path + "/c.txt"));
        assertEquals(new File(path + "/c.txt"), FileHelper.getFile(path + "/c.txt"));
        assertEquals("file://" + path + "/c.txt", FileHelper.getUri(path + "/c.txt").toString());
        FileHelper.deleteDir(dir + "/a");
        assertFalse(FileHelper.isFileExist(dir + "/a"));
        assertTrue(FileHelper.markFileName().matches(AppConfig.filepath + "\\d+\\.jpg"));
    }

    @Test
    public void streamsToFiles() throws Exception {
        File written = FileHelper.writeToSDFromInput(dir + "/x/y/z.txt", new ByteArrayInputStream("abc".getBytes()));
        assertEquals("abc", new String(Files.readAllBytes(written.toPath())));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(5000, FileHelper.copyStream(new ByteArrayInputStream(new byte[5000]), out));
        assertEquals(5000, out.size());
        FileHelper.copyFile(activity, unreadable("c.bin", 3000), new File(dir, "c.bin"));
        assertEquals(3000, new File(dir, "c.bin").length());
    }

    @Test
    public void uriToPath() {
        assertEquals("/external/images/media?_id=12", FileHelper.getFilePath(activity,
            Uri.parse("content://com.android.providers.media.documents/document/image%3A12")));
        assertEquals("/external/video/media?_id=7", FileHelper.getFilePath(activity,
            Uri.parse("content://com.android.providers.media.documents/document/video%3A7")));
        assertEquals("/public_downloads/31", FileHelper.getFilePath(activity,
            Uri.parse("content://com.android.providers.downloads.documents/document/31")));
        assertEquals("/storage/emulated/0/DCIM/p.jpg", FileHelper.getFilePath(activity,
            Uri.parse("content://com.miui.gallery.open/raw/storage/emulated/0/DCIM/p.jpg")));
        assertEquals("/storage/emulated/0/a.pdf", FileHelper.getFilePath(activity, Uri.parse("content://com.example.files/storage/emulated/0/a.pdf")));
        assertEquals(activity.getFilesDir() + "/d.mp3", FileHelper.getFilePath(activity, unreadable("d.mp3", 10)));
        assertEquals("mp3", FileHelper.getFileType(activity, unreadable("d.mp3", 10)));
        assertEquals("d.mp3", FileHelper.getFileName(Uri.parse("content://com.example.files/shared/d.mp3")));
    }

    @Test
    public void sizesInKb() throws Exception {
        assertEquals(2, FileHelper.getFileSize(file("s.bin", 3000).getPath()));
        assertEquals(0, FileHelper.getFileSize(dir + "/missing"));
        assertEquals(4, FileHelper.getFileSize(activity, unreadable("u.bin", 4096)));
    }

    private static void fails(String code, ThrowingRunnable check) {
        assertEquals(code, assertThrows(Exception.class, check).getMessage());
    }

    @Test
    public void uploadChecks() throws Exception {
        String clip = file("clip.mp4", 1024).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(11000, 0));
        String notes = file("notes.txt", 30 * 1024).getPath();
        FileHelper.verifyDuration(clip, 11);
        FileHelper.verifyDuration(notes, 1);
        fails("158", () -> FileHelper.verifyDuration(clip, 10));
        assertEquals(30, FileHelper.verifySize(notes, 30));
        fails("141", () -> FileHelper.verifySize(notes, 29));

        JsAdapterHelper callback = new JsAdapterHelper(activity, null);
        fails("158", () -> FileHelper.uploadVerify(callback, clip));
        callback.jsondict.putInt("duration", 11);
        assertTrue(FileHelper.uploadVerify(callback, clip));
        callback.jsondict.putInt("filesize", 20);
        fails("141", () -> FileHelper.uploadVerify(callback, notes));

        Uri copied = unreadable("long.mp3", 10);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getFilesDir() + "/long.mp3"), new ShadowMediaPlayer.MediaInfo(12000, 0));
        fails("158", () -> FileHelper.uploadVerify(callback, copied));
    }

    @Test
    public void installApkStartsInstallerForApkOnly() {
        FileHelper.installApk(activity, dir + "/notes.txt");
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        FileHelper.installApk(activity, dir + "/app.apk");
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Uri.fromFile(new File(dir, "app.apk")), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
