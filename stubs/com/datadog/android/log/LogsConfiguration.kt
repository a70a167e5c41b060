// Stand-in for Datadog's logs module (see Logs.kt): the configuration the app builds with default settings.
package com.datadog.android.log

class LogsConfiguration private constructor() {
    class Builder {
        fun build(): LogsConfiguration = LogsConfiguration()
    }
}
