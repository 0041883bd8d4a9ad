package app.livedata

import androidx.lifecycle.MutableLiveData

/**
 * Starts with no value, so observers see nothing until a value is set or posted.
 */
open class EmptyLiveData<T> : MutableLiveData<T>()
