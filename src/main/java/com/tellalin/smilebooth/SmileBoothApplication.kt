/*
 * Builds the shared AppContainer at process start, then starts its offline gallery server and
 * cloud auto-sync coordinator.
 */
package com.tellalin.smilebooth

import android.app.Application

class SmileBoothApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        container.offlineGalleryServer.start()
        container.cloudAutoSyncCoordinator.start()
    }
}
