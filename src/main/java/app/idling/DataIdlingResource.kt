/*
 * Reports Espresso idleness from whether the latest onDataLoaded call received data, and notifies
 * the registered callback when that call makes it idle.
 */
package app.idling

import androidx.test.espresso.IdlingResource
import com.selrodor.live.model.CUEData
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Idling resource to block Espresso until data has been loaded
 */
public class DataIdlingResource: IdlingResource {

  private val idle = AtomicBoolean(false)
  private var callback: IdlingResource.ResourceCallback? = null

  fun onDataLoaded(cueData: CUEData?) {
    // A null payload sets it back to busy, so a later failed load blocks Espresso again.
    idle.set(cueData != null)
    if (idle.get()) {
      callback?.onTransitionToIdle()
    }
  }

  override fun getName(): String {
    return DataIdlingResource::class.java.name
  }

  override fun isIdleNow(): Boolean {
    return idle.get()
  }

  override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {
    this.callback = callback
  }
}
