/*
 * Shared vocabulary between the player service and its screen: broadcast action names, status
 * words, display formats, intent extra keys and numeric codes for the stream's source and audio
 * type.
 */
package com.dranevik.stream;

public interface IStreamConstants {

    String SERVICE_SHOW_NOTIFICATION = "com.dobao.intent.notification";
    String INTENT_PLAY = "com.dobao.intent.play";
    String INTENT_STOP = "com.dobao.intent.stop";
    String INTENT_EXCEPTION = "com.dobao.intent.exception";
    String INTENT_UPDATE_SONG = "com.dobao.intent.update.song";
    String INTENT_BUFFERING = "com.dobao.intent.buffering";

    /**
     * STATUS_STOP and STATUS_PLAY also serve as updateSong's button argument, where STATUS_STOP
     * means the pause icon is shown.
     */
    String STATUS_PLAY = "Play";
    String STATUS_STOP = "Stop";
    String STATUS_ERROR = "Error";

    /**
     * Each format takes one argument, e.g. FORMAT_INFO_STATE with STATUS_PLAY gives "State: Play".
     */
    String FORMAT_INFO_STATE = "State: %1$s";
    String FORMAT_INFO_SONG = "Now Playing: %1$s";
    String FORMAT_INFO_BUFFERING = "Buffering: %1$s";
    long MAX_PERCENT_BUFFERRING = 75;

    String KEY_URL_PLAY = "KEY_URL_PLAY";
    String KEY_URL_ROOT_STREAM = "KEY_ROOT_STREAM";
    String KEY_DEFAULT_INFO = "KEY_DEFAULT_INFO";
    String KEY_SOURCE_STREAM = "KEY_SOURCE_STREAM";
    String KEY_TYPE_STREAM = "KEY_TYPE_STREAM";
    String KEY_INFO = "KEY_INFO";
    /**
     * Values sent under KEY_SOURCE_STREAM.
     */
    int TYPE_SHOUT_CAST = 2;
    int TYPE_ICE_CAST = 1;
    int TYPE_NONE_CAST = 3;

    /**
     * Values sent under KEY_TYPE_STREAM; AAC shares the value 1 with TYPE_ICE_CAST, so the extra
     * key, not the number, tells them apart.
     */
    int TYPE_STREAM_AAC = 1;
    int TYPE_STREAM_MP3 = 2;

    int NOTIFICATION_ID = 1000;

    String FORMAT_INFO_ARTIST = "Artist: %1$s";
    String KEY_ARTIST = "KEY_ARTIST";
    String KEY_DATA_SONG = "KEY_SONG";

    int NOTIFICATION_GCM_ID = 2;

}
