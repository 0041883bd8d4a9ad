package app.status

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.messaging.FirebaseMessaging

/**
 * The status is the push token. Each call asks for it anew; the LiveData gets it once known.
 */
object PushTokenSource : StatusSource {
    override fun getStatus(): LiveData<String> {
        val token = MutableLiveData<String>()
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token.postValue(it) }
        return token
    }
}
