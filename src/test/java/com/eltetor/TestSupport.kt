package com.eltetor

import org.robolectric.RuntimeEnvironment

/**
 * Android creates the manifest's providers when the app starts; Robolectric creates one when its
 * authority is first asked for, so this asks, as the app's start would.
 */
fun startDataDogProvider() {
    RuntimeEnvironment.getApplication().contentResolver
        .acquireContentProviderClient("fgs.com.simulation.datadogprovider")
}
