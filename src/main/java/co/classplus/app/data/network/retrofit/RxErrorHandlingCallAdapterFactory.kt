/*
 * Lets the stock RxJava 2 adapter pick and build each call's Rx type, then replaces any Observable
 * error with RetrofitException.from, so subscribers such as request handle one exception type.
 */
package co.classplus.app.data.network.retrofit

import io.reactivex.Observable
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.lang.reflect.Type

/** RxJava 2 call adapter whose Observables fail with RetrofitException. */
class RxErrorHandlingCallAdapterFactory : CallAdapter.Factory() {
    private val original = RxJava2CallAdapterFactory.create()

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        @Suppress("UNCHECKED_CAST")
        val wrapped = original.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>? ?: return null
        return object : CallAdapter<Any, Any> {
            override fun responseType(): Type = wrapped.responseType()
            override fun adapt(call: Call<Any>): Any {
                val adapted = wrapped.adapt(call)
                // Only Observable results get the mapping; other adapted types are returned as
                // they were built.
                return if (adapted is Observable<*>) adapted.onErrorResumeNext { e: Throwable ->
                    Observable.error(RetrofitException.from(e))
                } else adapted
            }
        }
    }
}
