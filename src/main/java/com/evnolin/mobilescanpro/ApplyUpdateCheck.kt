/*
 * Asks the update server for its version without a password, then on the main thread shows the
 * result in the tips line and stops the progress bar.
 */
package com.evnolin.mobilescanpro

import com.evnolin.mobilescanpro.utils.findUpdateVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.applyUpdateCheck(server : String, port : Int, username : String, path : String, dest : String, baseName : String, version : String)
{
    // No password is sent to the update server
    val upVersion = findUpdateVersion("MainActivity", server, port, username, "", path, dest, baseName, version)
    withContext(Dispatchers.Main) {
        // A null result means offline; a result equal to the running version means no update; any
        // other is expanded before display.
        when {
            upVersion == null ->
                setMainTips(getString(R.string.main_tips_offline))
            upVersion == version ->
                setMainTips(getString(R.string.main_tips_no_update, upVersion))
            else ->
                setMainTips(getString(R.string.main_tips_updated, expandVersionName(upVersion)))
        }
        enableProgressBar(false)
        enableProgressBarIndeterminate(false)
    }
}
