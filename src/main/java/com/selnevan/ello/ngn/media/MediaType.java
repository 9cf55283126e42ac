/*
 * Lists the media a session can carry, answers what a given value includes, and converts to and
 * from the native stack's twrap_media_type_t. The two conversions are not inverses: Chat,
 * FileTransfer and Msrp all go out as msrp and come back as Msrp, and SMS goes out as none. A null
 * input maps to None or twrap_media_none in either direction.
 */
package com.selnevan.ello.ngn.media;

import org.fenvavia.tinyWRAP.twrap_media_type_t;

/**
 * The media of a session, and its mapping to the stack's media types.
 */
public enum MediaType {
    None, Audio, Video, AudioVideo, SMS, Chat, FileTransfer, Msrp, T140, AudioT140, AudioVideoT140;

    /**
     * Both null and None count as invalid.
     */
    public static boolean isValid(MediaType mediaType) {
        return mediaType != null && mediaType != None;
    }

    public static boolean hasAudio(MediaType mediaType) {
        return mediaType == Audio || mediaType == AudioVideo || mediaType == AudioT140 || mediaType == AudioVideoT140;
    }

    public static boolean hasVideo(MediaType mediaType) {
        return mediaType == Video || mediaType == AudioVideo || mediaType == AudioVideoT140;
    }

    /**
     * True for any type that has audio or video. For example, T140 alone gives false and AudioT140
     * gives true.
     */
    public static boolean isAudioVideo(MediaType mediaType) {
        return hasAudio(mediaType) || hasVideo(mediaType);
    }

    public static boolean isAudioVideoType(MediaType mediaType) {
        return isAudioVideo(mediaType);
    }

    /**
     * Msrp counts as chat and FileTransfer does not, even though both go to the stack as msrp.
     */
    public static boolean isChat(MediaType mediaType) {
        return mediaType == Chat || mediaType == Msrp;
    }

    public static boolean isFileTransfer(MediaType mediaType) {
        return mediaType == FileTransfer;
    }

    /**
     * Chat, SMS and FileTransfer never come out of this mapping, and any native constant without a
     * case yields None.
     */
    public static MediaType fromNative(twrap_media_type_t type) {
        if (type == null) {
            return None;
        }
        switch (type) {
            case twrap_media_audio:
                return Audio;
            case twrap_media_video:
                return Video;
            case twrap_media_audiovideo:
            // Both native audio-video spellings collapse into the one AudioVideo constant.
            case twrap_media_audio_video:
                return AudioVideo;
            case twrap_media_t140:
                return T140;
            case twrap_media_audio_t140:
                return AudioT140;
            case twrap_media_audio_video_t140:
            case twrap_media_video_t140:
                return AudioVideoT140;
            case twrap_media_msrp:
                return Msrp;
            default:
                return None;
        }
    }

    /**
     * None and SMS fall through to twrap_media_none.
     */
    public static twrap_media_type_t toNative(MediaType mediaType) {
        if (mediaType == null) {
            return twrap_media_type_t.twrap_media_none;
        }
        switch (mediaType) {
            case Audio:
                return twrap_media_type_t.twrap_media_audio;
            case Video:
                return twrap_media_type_t.twrap_media_video;
            case AudioVideo:
                return twrap_media_type_t.twrap_media_audiovideo;
            case T140:
                return twrap_media_type_t.twrap_media_t140;
            case AudioT140:
                return twrap_media_type_t.twrap_media_audio_t140;
            case AudioVideoT140:
                return twrap_media_type_t.twrap_media_audio_video_t140;
            case Chat:
            case FileTransfer:
            case Msrp:
                return twrap_media_type_t.twrap_media_msrp;
            default:
                return twrap_media_type_t.twrap_media_none;
        }
    }
}
