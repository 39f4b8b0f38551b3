/*
 * Builds the app's data stack once at process start and publishes it through a static instance
 * that activities read. The JSON-file store is loaded first, then shared by the sync layer and the
 * repository.
 */
package com.prirelia.app

import android.app.Application
import com.prirelia.app.data.AppRepository
import com.prirelia.app.data.AppSettings
import com.prirelia.app.data.local.AppDatabaseStore
import com.prirelia.app.data.remote.ApiClient
import com.prirelia.app.data.remote.AppApi
import com.prirelia.app.data.remote.ServerSync
import java.io.File

class XqfApplication : Application() {
    lateinit var repository: AppRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before the graph is built, so XqfApplication.instance is assigned before any
        // activity reads instance.repository.
        instance = this
        // load() runs here, on the calling thread, before the store is passed to ServerSync or
        // AppRepository.
        val store = AppDatabaseStore(File(filesDir, "xqf_database.json")).apply { load() }
        val settings = AppSettings(this)
        val api = AppApi(ApiClient(settings))
        // One AppSettings object is passed to both ApiClient and ServerSync.
        val sync = ServerSync(api, store, settings)
        repository = AppRepository(store, sync)
    }

    companion object {
        lateinit var instance: XqfApplication
            private set
    }
}
