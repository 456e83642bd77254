/*
 * Static helpers for local files: create, check, size, delete and copy them, turn a content Uri
 * into a file path, open the package installer for an APK, and check a file's media duration and
 * size before upload. getFilePath is the core step. It maps provider-specific Uris either to a
 * direct path or to a query for the DATA column. When that query throws on Android 7 and later, it
 * copies the content into app storage instead. getFileType, getFileSize(Activity, Uri) and
 * uploadVerify(…, Uri) all go through it. The upload checks read their limits from the caller's
 * jsondict Bundle, checking duration first and then size.
 */
package com.obsalin.core;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.obsalin.media.MediaPlayerExtend;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//- 这是说明注释 ---------------- <JsFileHelper FileHelper 帮助函数集合>
public class FileHelper {
    //产生水印文件名
    public static String markFileName() {
        // Joins AppConfig.filepath directly to the millisecond timestamp, so filepath must end
        // with a separator; two calls within the same millisecond give the same name.
        return AppConfig.filepath + System.currentTimeMillis() + ".jpg";
    }

    //- 这是说明注释 ---------------- <JsCreatFile creatSDFile 新建文件>
    public static File creatSDFile(String path) throws IOException {
        File file = new File(path);
        // createNewFile returns false instead of throwing when the file already exists, so an
        // existing file is returned unchanged; a missing parent directory makes it throw
        // IOException.
        file.createNewFile();
        return file;
    }

    //- 这是说明注释 ---------------- <JsCreatDir creatSDDir 新建文件夹>
    public static File creatSDDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdirs also creates missing parents; its result is ignored, so the File is returned
            // even if creation failed.
            dir.mkdirs();
        }
        return dir;
    }

    //- 这是说明注释 ---------------- <JsFileIsExist isFileExist 判断文件存在>
    public static boolean isFileExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    public static Uri getUri(String filePath) {
        File img = new File(filePath);
        return Uri.fromFile(img);
    }

    //- 这是说明注释 ---------------- <JsWriteToSDFromInput writeToSDFromInput 写入sd卡>
    public static File writeToSDFromInput(String path, InputStream input) {
        File file = null;
        OutputStream output = null;
        try {
            // Creates the parent first, from the text before the last '/': "/sdcard/a/b.jpg" gives
            // "/sdcard/a". A path without '/' makes substring throw, and the catch turns that into
            // a null result.
            creatSDDir(path.substring(0, path.lastIndexOf("/")));
            file = creatSDFile(path);
            output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int temp;
            // Copies in 1024-byte chunks until read returns -1 at end of stream; the caller's
            // input stream is closed in finally.
            while ((temp = input.read(buffer)) != -1) {
                output.write(buffer, 0, temp);
            }
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // 写入失败时删除不完整的文件，返回 null
            if (file != null) file.delete();
            file = null;
        } finally {
            try {
                input.close();
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static String getFileType(Activity activity, Uri uri) {
        String path = getFilePath(activity, uri);
        // Returns the text after the last dot, so "/storage/a/clip.mp4" gives "mp4"; a path with
        // no dot returns whole, because lastIndexOf gives -1 and substring starts at 0.
        return path.substring(path.lastIndexOf(".") + 1);
    }

    //- 这是说明注释 ---------------- <JsGetFilePath getFilePath 获取文件路径>
    public static String getFilePath(Activity activity, Uri uri) {
        // Starts from the Uri's own path and, for document Uris, the document id; each case below
        // either rewrites filepath or swaps in a Uri and selection for the DATA query.
        String filepath = uri.getPath();
        String filedocid = "";
        String selection = null;
        if (DocumentsContract.isDocumentUri(activity, uri)) {
            filedocid = DocumentsContract.getDocumentId(uri);
        }
        switch (String.valueOf(uri.getAuthority())) {
            case "com.miui.gallery.open":
                // 拍照图片地址
                filepath = filepath.replaceFirst("/raw", "");
                break;
            case "com.android.providers.media.documents":
                // Reduces a path such as "/document/image:42" to the type "image" by removing
                // ":digits" and "/document/".
                String type = filepath.replaceAll(":\\d+", "").replace("/document/", "");
                switch (type) {
                    case "video":
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "":
                        // 空类型时保留原 uri
                        break;
                    default:
                        // Every non-empty type other than video, audio included, is looked up in
                        // the images table.
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                }
                // Keeps only the digits of the document id, so "image:42" selects the row with
                // _id=42.
                selection = MediaStore.Images.Media._ID + "=" + filedocid.replaceAll("[^\\d]+", "");
                break;
            case "com.android.providers.downloads.documents":
                // raw: 后即文件路径；msf: 等非数字 id 保留原 uri
                if (filedocid.startsWith("raw:")) {
                    // Drops the 4-character "raw:" prefix, leaving an absolute path such as
                    // "/storage/emulated/0/Download/a.pdf".
                    filepath = filedocid.substring(4);
                } else if (filedocid.matches("\\d+")) {
                    // A purely numeric id becomes a public downloads Uri ending in that id, which
                    // is then queried below.
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(filedocid));
                }
                break;
        }
        // Paths already under /storage are returned as they are, with no query.
        if (filepath.startsWith("/storage")) {
            return filepath;
        }
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            // Queries only the DATA column; selection is null except for media documents, where it
            // picks one row by id.
            Cursor cursor = activity.getContentResolver().query(uri, projection, selection, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // When the cursor has no row, filepath keeps the value set above and that
                    // value is returned.
                    filepath = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }
            return filepath;
        } catch (Exception e) {
            e.printStackTrace();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 通过 uri 获取文件流，拷贝到应用目录下的文件中。
                File file = activity.getFilesDir();
                // 获取资源文件名
                String fileName = getFileName(uri);
                // An empty or missing name skips the copy and falls through to the null return.
                if (!TextUtils.isEmpty(fileName)) {
                    // 新建一个以资源名字命名的文件。
                    File mediaFile = new File(file + File.separator + fileName);
                    // 将 uri 的资源拷贝到这个文件中。
                    copyFile(activity, uri, mediaFile);
                    // 获取路径。
                    return mediaFile.getAbsolutePath();
                }
            }
            return null;
        }
    }

    /**
     * 获取文件名
     */
    public static String getFileName(Uri uri) {
        if (uri == null) return null;
        String fileName = null;
        String path = uri.getPath();
        // Takes the last path segment, so "/document/image:42" gives "image:42"; a path with no
        // '/' yields null.
        int cut = path.lastIndexOf('/');
        if (cut != -1) {
            fileName = path.substring(cut + 1);
        }
        return fileName;
    }

    /**
     * 拷贝文件
     */
    public static void copyFile(Context context, Uri uri, File dst) {
        try {
            // 读取 uri 所在的文件。
            InputStream in = context.getContentResolver().openInputStream(uri);
            // If the provider returns no stream, nothing is copied and dst is not created.
            if (in == null) return;
            OutputStream out = new FileOutputStream(dst);
            // 读取文件数据写入到新建的文件中。
            copyStream(in, out);
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int copyStream(InputStream input, OutputStream output) throws Exception, IOException {
        int read, totalRead;
        byte[] buffer = new byte[2048];
        totalRead = 0;
        // Both streams are wrapped in buffers the size of the 2048-byte array; closing these
        // wrappers in finally also closes the streams passed in.
        BufferedInputStream bufferedInput = new BufferedInputStream(input, buffer.length);
        BufferedOutputStream bufferedOutput = new BufferedOutputStream(output, buffer.length);

        try {
            while ((read = bufferedInput.read(buffer, 0, buffer.length)) != -1) {
                bufferedOutput.write(buffer, 0, read);
                // totalRead is an int, so a copy of more than Integer.MAX_VALUE bytes wraps the
                // returned count.
                totalRead += read;
            }
            bufferedOutput.flush();
            return totalRead;
        } finally {
            try {
                bufferedOutput.close();
            } catch (IOException e) {
            }
            try {
                bufferedInput.close();
            } catch (IOException e) {
            }
        }
    }

    //- 这是说明注释 ---------------- <JsGetFileSize getFileSize 获取文件大小>
    public static long getFileSize(String path) {

        File file = new File(path);
        long size = 0L;

        if (file.isFile()) { //判断文件是否存在
            size = file.length();//获取文件的字节数
            // Integer division gives whole kilobytes rounded down: 1536 bytes give 1 and 1023 give
            // 0. Directories and missing paths stay at 0.
            size = size / 1024;
        }
        return size;
    }

    public static long getFileSize(Activity activity, Uri filePath) {
        // Resolves the Uri through getFilePath first; the result is in kilobytes, like the path
        // version.
        return getFileSize(getFilePath(activity, filePath));
    }

    //- 这是说明注释 ---------------- <JsGetFileSize getFile 获取file对象>
    public static File getFile(String path) {

        return new File(path);
    }

    //- 这是说明注释 ---------------- <JsInstallAPK installAPK 安装apk文件>
    public static void installApk(Context context, String filePath) {
        // Returns without doing anything unless ".apk" occurs somewhere in the path, not only at
        // its end.
        if (filePath.lastIndexOf(".apk") == -1) return;
        File file = new File(filePath);
        Intent intent = new Intent();
        //执行动作
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Android 7 起须传 content Uri，并授权读取
            uri = ApkProvider.getUri(context, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        //执行的数据类型
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    //- 这是说明注释 ---------------- <JsDeleteDir deleteDir 删除文件夹>
    public static void deleteDir(String path) {
        deleteDir(new File(path));
    }

    public static void deleteDir(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        // Deletes files and recurses into subdirectories first, because File.delete removes a
        // directory only once it is empty.
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDir(file); // 递规的方式删除文件夹
        }
        // Runs last because the directory is empty only after the loop.
        dir.delete();// 删除目录本身
    }

    public static void verifyDuration(String path, int duration) throws Exception {
        // The text after the last dot picks the check: only lowercase "mp3" and "mp4" are
        // measured, and all other types pass.
        String type = path.substring(path.lastIndexOf(".") + 1);
        switch (type) {
            case "mp3":
            case "mp4":
                // The value from getDuration is divided by 1000 with truncation before the
                // comparison: 10900 gives 10, which passes a limit of 10.
                int d = MediaPlayerExtend.getDuration(path) / 1000;
                // Exceeding the limit throws an Exception whose message is the code string "158".
                if (d > duration)
                    throw new Exception("158");
                break;
        }
    }

    public static void verifyDuration(String path, Bundle dict) throws Exception {
        // The limit comes from the Bundle's "duration" int, or 10 when that key is absent.
        verifyDuration(path, dict.getInt("duration", 10));
    }

    public static long verifySize(String path, int filesize) throws Exception {
        // 文件大小(KB)超过上限时抛出
        long fs = getFileSize(path);
        // A size equal to the limit passes; a path that is not a file reports 0, so it passes any
        // non-negative limit. An oversize file throws with the code "141".
        if (fs > filesize)
            throw new Exception("141");
        return fs;
    }

    public static long verifySize(String path, Bundle dict) throws Exception {
        // The default limit is 20 * 1024 = 20480 KB when "filesize" is absent.
        return verifySize(path, dict.getInt("filesize", 20 * 1024));
    }

    public static boolean uploadVerify(JsAdapterHelper callback, String path) throws Exception {

        // Checks duration before size; either check can throw, so true is the only value this
        // method returns.
        verifyDuration(path, callback.jsondict);
        verifySize(path, callback.jsondict);
        return true;
    }

    public static boolean uploadVerify(JsAdapterHelper callback, Uri uri) throws Exception {
        // Resolves the Uri with the helper's activity, then runs the same checks as the path
        // version.
        String path = FileHelper.getFilePath(callback.activity, uri);

        return uploadVerify(callback, path);
    }
}
