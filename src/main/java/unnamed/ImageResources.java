package unnamed;

import java.util.Base64;

/** The built-in images: blank placeholders of one transparent pixel. */
final class ImageResources {
    private static final byte[] GIF = Base64.getDecoder().decode(
        "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");
    static final byte[] PNG = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAAC0lEQVR4nGNgAAIAAAUAAXpeqz8AAAAASUVORK5CYII=");
    static final byte[] favicon = Base64.getDecoder().decode(
        "AAABAAEAAQEAAAEAIABEAAAAFgAAAIlQTkcNChoKAAAADUlIRFIAAAABAAAAAQgGAAAAHxXEiQAAAAtJREFUeJxjYAACAAAFAAF6Xqs/AAAAAElFTkSuQmCC");
    static final byte[][] images = new byte[16][];

    static {
        for (int i = 0; i < images.length; ++i) {
            images[i] = GIF;
        }
        // A folder that holds cached files: the same blank pixel, palette swapped.
        images[15] = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAIBRAA7");
    }

    private ImageResources() {
    }
}
