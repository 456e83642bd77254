/*
 * Checks FileHelper under Robolectric with MainActivity as the context and the activity's cache
 * folder as scratch space. setUp registers PathProvider for the media and downloads authorities,
 * plus documents providers for both documents authorities, so document Uris resolve without a
 * device. Each test covers one area: folders and files, stream copying, Uri-to-path lookup, sizes
 * in KB, upload limits, and starting the installer. Content Uris under com.example.files only have
 * a registered stream and no path, so they test handling content that must be read rather than
 * located.
 */
package com.obsalin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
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
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {
    // the media and download providers: the path given is the Uri and selection asked for
    public static class PathProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // addRow needs as many values as there are columns, so the caller must project exactly
            // one column; that column comes back holding path?selection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{uri.getPath() + "?" + selection});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Activity activity;
    private String dir;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir = activity.getCacheDir().getPath();
        Robolectric.buildContentProvider(PathProvider.class).create("media");
        Robolectric.buildContentProvider(PathProvider.class).create("downloads");
        for (String name : new String[]{"media", "downloads"}) {
            // A provider that answers DocumentsContract.PROVIDER_INTERFACE lets
            // DocumentsContract.isDocumentUri accept Uris under its authority.
            ProviderInfo info = new ProviderInfo();
            info.authority = info.packageName = "com.android.providers." + name + ".documents";
            info.name = "Documents";
            shadowOf(activity.getPackageManager()).addOrUpdateProvider(info);
            shadowOf(activity.getPackageManager()).addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
    }

    private String file(String name, int bytes) throws Exception {
        // Writes the given number of zero bytes to a cache-folder file and returns its path.
        return Files.write(new File(dir, name).toPath(), new byte[bytes]).toString();
    }

    // a content Uri that no provider gives a path for
    private Uri unreadable(String name, int bytes) {
        // Opening this Uri yields only the given bytes, because no provider answers path queries
        // for this authority.
        Uri uri = Uri.parse("content://com.example.files/shared/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[bytes]));
        return uri;
    }

    @Test
    public void filesAndFolders() throws Exception {
        assertTrue(FileHelper.creatSDDir(dir + "/a/b").isDirectory());
        assertTrue(FileHelper.creatSDFile(dir + "/a/b/c").isFile());
        assertTrue(FileHelper.isFileExist(dir + "/a/b/c"));
        // getUri is expected to give a file Uri of the plain path.
        assertEquals("file://" + dir + "/a/b/c", FileHelper.getUri(dir + "/a/b/c").toString());
        FileHelper.deleteDir(dir + "/a");
        assertFalse(FileHelper.isFileExist(dir + "/a"));
        // The name is expected to be AppConfig.filepath, then digits, then .jpg.
        assertTrue(FileHelper.markFileName().matches(AppConfig.filepath + "\\d+\\.jpg"));
    }

    @Test
    public void streamsToFiles() throws Exception {
        // The missing parent folders x/y are expected to be created along the way.
        File written = FileHelper.writeToSDFromInput(dir + "/x/y/z", new ByteArrayInputStream("abc".getBytes()));
        assertEquals("abc", new String(Files.readAllBytes(written.toPath())));
        InputStream closed = new FileInputStream(file("in", 3));
        closed.close();
        // Reading a closed stream fails, so null is expected and no partial file may be left.
        assertNull(FileHelper.writeToSDFromInput(dir + "/x/w", closed));
        assertFalse(FileHelper.isFileExist(dir + "/x/w"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copyStream is expected to return the number of bytes copied.
        assertEquals(5000, FileHelper.copyStream(new ByteArrayInputStream(new byte[5000]), out));
        assertEquals(5000, out.size());
        // copyFile reads through the content resolver, so a Uri without a file path still copies
        // its 3000 bytes.
        FileHelper.copyFile(activity, unreadable("c", 3000), new File(dir, "c"));
        assertEquals(3000, new File(dir, "c").length());
    }

    private String path(String uri) {
        return FileHelper.getFilePath(activity, Uri.parse(uri));
    }

    @Test
    public void uriToPath() {
        // The document id image:12 splits at the colon: the type picks the images table and 12
        // becomes the selection _id=12, which PathProvider echoes back.
        assertEquals("/external/images/media?_id=12", path("content://com.android.providers.media.documents/document/image%3A12"));
        assertEquals("/external/video/media?_id=7", path("content://com.android.providers.media.documents/document/video%3A7"));
        // A plain numeric downloads id is queried at /public_downloads/31 with no selection, hence
        // ?null.
        assertEquals("/public_downloads/31?null", path("content://com.android.providers.downloads.documents/document/31"));
        // For this gallery authority, the leading raw segment is expected to be dropped.
        assertEquals("/storage/0/p.jpg", path("content://com.miui.gallery.open/raw/storage/0/p.jpg"));
        assertEquals("/storage/0/a.pdf", path("content://com.example.files/storage/0/a.pdf"));
        // An id starting with raw: carries the encoded path, which is expected back decoded as
        // /storage/0/b.apk.
        assertEquals("/storage/0/b.apk", path("content://com.android.providers.downloads.documents/document/raw%3A%2Fstorage%2F0%2Fb.apk"));
        assertEquals("/storage/0/f.jpg", path("file:/storage/0/f.jpg"));
        // With no path available, the content is expected to land in the files folder under its
        // last segment, and its type is expected to be mp3.
        assertEquals(activity.getFilesDir() + "/d.mp3", FileHelper.getFilePath(activity, unreadable("d.mp3", 10)));
        assertEquals("mp3", FileHelper.getFileType(activity, unreadable("d.mp3", 10)));
    }

    @Test
    public void sizesInKb() throws Exception {
        // Sizes come in whole KB, as by integer division: 3000 / 1024 gives 2, a missing file
        // gives 0, and 4096 bytes read through the resolver give 4.
        assertEquals(2, FileHelper.getFileSize(file("s", 3000)));
        assertEquals(0, FileHelper.getFileSize(dir + "/missing"));
        assertEquals(4, FileHelper.getFileSize(activity, unreadable("u", 4096)));
    }

    private static void fails(String code, ThrowingRunnable check) {
        // Passes only when check throws an exception whose message is exactly code.
        assertEquals(code, assertThrows(Exception.class, check).getMessage());
    }

    // limits from the call, by default 10 s and 20 MB, each met at its value
    @Test
    public void uploadChecks() throws Exception {
        String clip = file("clip.mp4", 1024);
        // The player reports 11000 ms, which is over the 10 s default, so code 158 is expected;
        // once duration is set to 11, the clip meets the limit exactly and passes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(11000, 0));
        // The helper here only holds jsondict, from which the limits are read.
        JsAdapterHelper callback = new JsAdapterHelper(activity, null);
        fails("158", () -> FileHelper.uploadVerify(callback, clip));
        callback.jsondict.putInt("duration", 11);
        assertTrue(FileHelper.uploadVerify(callback, clip));

        String notes = file("notes.txt", 30 * 1024);
        // The 30 KB file is expected to give 30 for a limit of 30.
        assertEquals(30, FileHelper.verifySize(notes, 30));
        // A filesize of 29 is below the file's 30 KB, so code 141 is expected.
        callback.jsondict.putInt("filesize", 29);
        fails("141", () -> FileHelper.uploadVerify(callback, notes));
        // The content is expected to be copied to the files folder as long.mp3, so its 12000 ms
        // info is registered there; that exceeds the 11 s set above and gives 158.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getFilesDir() + "/long.mp3"), new ShadowMediaPlayer.MediaInfo(12000, 0));
        fails("158", () -> FileHelper.uploadVerify(callback, unreadable("long.mp3", 10)));
    }

    @Test
    public void installApkStartsInstallerForApkOnly() throws Exception {
        // A path that does not end in .apk is expected to start nothing.
        FileHelper.installApk(activity, dir + "/notes.txt");
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        FileHelper.installApk(activity, file("app.apk", 3));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        // Reading the Uri back through the resolver gives the file's 3 bytes.
        assertEquals(3, FileHelper.copyStream(activity.getContentResolver().openInputStream(intent.getData()), new ByteArrayOutputStream()));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }
}
