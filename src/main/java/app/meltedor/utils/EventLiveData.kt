package app.meltedor.utils

import androidx.lifecycle.MutableLiveData

/** The session's event log: its value is the latest event. */
class EventLiveData<T> : MutableLiveData<T>()
