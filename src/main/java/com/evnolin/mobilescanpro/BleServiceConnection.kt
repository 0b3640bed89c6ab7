/*
 * Binds MainActivity to BleService: on connect it stores the service, initializes it and starts a
 * link to the activity's bleAddress; on disconnect it clears the reference.
 */
package com.evnolin.mobilescanpro

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.evnolin.mobilescanpro.service.BleService

class BleServiceConnection(private val activity: MainActivity): ServiceConnection {
    override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
        // The cast throws if the binder is null or not a BleService.LocalBinder.
        activity.bleService = (service as BleService.LocalBinder).getService()
        if (activity.bleService?.initialize() == true) {
            activity.bleService?.connect(activity.bleAddress)
        } else {
            Log.e("MainActivity", "onServiceConnected(): service initialization failed")
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName?) {
        activity.bleService = null
    }
}
