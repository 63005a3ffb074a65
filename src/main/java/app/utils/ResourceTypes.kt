package app.utils

object ResourceTypes {
    /** The server's video types: a file's URL, or a YouTube video (plain, embedded HTML, live). */
    enum class Type {
        VIDEO, YOUTUBE, YOUTUBE_HTML, YOUTUBE_LIVE;

        val type get() = name
    }
}
