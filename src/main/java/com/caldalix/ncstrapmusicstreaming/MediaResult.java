package com.caldalix.ncstrapmusicstreaming;

/**
 * The media a track's URL resolves to: the final URL, after redirects, and its content type. A
 * result with no URL holds no media.
 */
public class MediaResult {
    String url;
    String contentType;
}
