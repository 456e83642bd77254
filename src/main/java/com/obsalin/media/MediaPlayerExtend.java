/*
 * Reads a media file's duration in milliseconds by preparing a throwaway MediaPlayer; the finally
 * block releases it even when setDataSource or prepare throws.
 */
package com.obsalin.media;

import android.media.MediaPlayer;

import java.io.IOException;

//- 这是说明注释 ---------------- <JsMediaPlayerExtend MediaPlayerExtend 媒体帮助函数>
public class MediaPlayerExtend {
    //媒体时长(毫秒)
    public static int getDuration(String path) throws IOException {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player.getDuration();
        } finally {
            player.release();
        }
    }
}
