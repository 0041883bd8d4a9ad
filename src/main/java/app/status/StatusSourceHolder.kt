package app.status

import androidx.lifecycle.LiveData

object StatusSourceHolder : StatusSource {
    /**
     * If this is read before assignment, getStatus throws UninitializedPropertyAccessException.
     */
    private lateinit var provider: StatusSource;
    init { provider = PushTokenSource }

    override fun getStatus():  LiveData<String> {
        return provider.getStatus();
    }
}
