package app.ui.base

import app.client.core.ui.base.Resource
import co.classplus.app.data.network.retrofit.RetrofitException

typealias ResourceStatus = Resource.Status

/** A failed request as the screen sees it: apiError is set only when the server answered with its own error. */
class ResourceError(val apiError: RetrofitException?, cause: Throwable?) : Exception(cause)
