package app.status

import androidx.lifecycle.LiveData

object StatusSourceHolder : StatusSource {
    /**
     * Assigned by init, so getStatus always finds it set.
     */
    private lateinit var provider: StatusSource;
    init { provider = PushTokenSource }

    override fun getStatus():  LiveData<String> {
        return provider.getStatus();
    }
}
