package relaunch

import android.content.Context
import android.content.Intent
import com.torvedor.app.base.SplashActivity

/**
 * Starts the app over: SplashActivity in a new task that replaces the old one.
 */
class RelaunchAppUseCase(private val context: Context) {
    operator fun invoke() {
        // NEW_TASK lets a non-activity context start the activity. CLEAR_TASK finishes every
        // activity of the old task.
        context.startActivity(
            Intent(context, SplashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }
}
