package app.client.core.ui.base

/** A value on its way to the screen: loading, its data, or what went wrong. */
class Resource<out T>(val status: Status, val data: T?, val error: Throwable?) {

    enum class Status { LOADING, SUCCESS, ERROR, EMPTY, FAILURE }

    companion object {
        fun <T> loading(): Resource<T> = Resource(Status.LOADING, null, null)
        fun <T> success(data: T): Resource<T> = Resource(Status.SUCCESS, data, null)
        fun <T> error(error: Throwable?): Resource<T> = Resource(Status.ERROR, null, error)
        fun <T> empty(data: T?): Resource<T> = Resource(Status.EMPTY, data, null)
        fun <T> failure(error: Throwable?): Resource<T> = Resource(Status.FAILURE, null, error)
    }
}
