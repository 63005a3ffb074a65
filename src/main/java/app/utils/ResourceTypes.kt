package app.utils

object ResourceTypes {
    /** The server's video types: a file's URL, or a YouTube video (plain, embedded HTML, live). */
    enum class Type(val type: String) {
        VIDEO("VIDEO"), YOUTUBE("YOUTUBE"), YOUTUBE_HTML("YOUTUBE_HTML"), YOUTUBE_LIVE("YOUTUBE_LIVE")
    }
}
