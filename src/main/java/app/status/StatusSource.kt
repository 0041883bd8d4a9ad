/*
 * Exposes a status text as LiveData that observers can watch for changes.
 */
package app.status

import androidx.lifecycle.LiveData

interface StatusSource {
    fun getStatus(): LiveData<String>;
}
