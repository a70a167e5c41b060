package app

import android.app.Application
import timber.log.Timber

/**
 * Builds the app's object graph once and injects the application's fields from it.
 */
open class BaseApplication : Application() {

    lateinit var graph: AppGraph

    override fun onCreate() {
        super.onCreate()
        // A tree is planted only when none exists, so a tree planted earlier isn't doubled and
        // lines aren't logged twice.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        // The graph must exist before inject, and before any activity reads it through the
        // application.
        graph = AppGraph(this)
        graph.inject(this)
    }
}
