/*
 * A MutableLiveData subclass that adds nothing of its own.
 */
package app.meltedor.utils

import androidx.lifecycle.MutableLiveData

class EventLiveData<T> : MutableLiveData<T>()
