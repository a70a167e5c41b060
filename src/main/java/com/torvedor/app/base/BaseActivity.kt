package com.torvedor.app.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.BaseApplication
import logging.AppLogger

/**
 * Injects the activity's fields from the app's object graph before anything else runs.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Fields are set before super.onCreate, so restored fragments created there already see them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        (application as BaseApplication).graph.inject(this)
        super.onCreate(savedInstanceState)
    }

    fun eventLogger(): AppLogger = AppLogger
}
