package se.cylanex.miniapps;

/**
 * URLs of an exercise's media on the API server. The last path segment is the file name, under
 * which VTDownloader stores the file and the database refers to it.
 */
public class VTAPIHelper {
    static final String MEDIA_URL = "https://api.gymapp.example/media/";

    public static String getThumbUrl(String file) {
        return MEDIA_URL + file;
    }

    /**
     * The screen's longer side in pixels asks the server for the video size that fits it.
     */
    public static String getVideoUrl(String file, int width) {
        return MEDIA_URL + file + "?width=" + width;
    }
}
