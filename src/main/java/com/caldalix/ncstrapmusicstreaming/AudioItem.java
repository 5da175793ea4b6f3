package com.caldalix.ncstrapmusicstreaming;

/**
 * One track: its title, description and duration in milliseconds, and the URL and type ("file"
 * or "stream") of its audio.
 */
public class AudioItem {
    String title;
    String description;
    long duration;
    String url;
    String type;
}
