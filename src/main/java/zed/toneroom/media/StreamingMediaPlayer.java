/*
 * Declares an empty class with no fields or methods.
 */
package zed.toneroom.media;

public class StreamingMediaPlayer {

}
