package app.client.core.data.network.resource

/** An API answer: the parsed body, or the error that took its place. */
class ApiResource<T>(private val result: T?, val error: Throwable?) {
    val body: T
        get() = result!!

    fun hasBody() = result != null
}

object ResourceUtils {
    fun isSuccess(resource: ApiResource<*>) = resource.error == null && resource.hasBody()
}
