package app.client.core.utils.event

/** The outcome of a one-off request: whether it succeeded and what it gave. */
class Event<out T>(val success: Boolean, val data: T?)
