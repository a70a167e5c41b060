/*
 * Maps each requested ViewModel class to a constructor call whose dependencies come from the
 * AppGraph's members, reached through `with(graph)`; any class not listed throws
 * IllegalArgumentException.
 */
package dh

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.AppGraph
import com.torvedor.app.core.help.HelpViewModel
import com.torvedor.app.loading.LoadingViewModel
import com.torvedor.app.visitors.ui.viewmodel.PostVisitorExperienceViewModel
import com.torvedor.app.visitors.ui.viewmodel.VisitorExperienceViewModel
import logging.AppLogger
import splash.SplashViewModel

/**
 * Creates the app's ViewModels from the object graph (MainWebFragment's comes from MainWebViewModelFactory).
 */
class ActivityViewModelFactory(private val graph: AppGraph) : ViewModelProvider.Factory {

    /**
     * The unchecked cast holds because each branch builds exactly the class it matched.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = with(graph) {
        // Classes are compared by equality, so a subclass of a listed ViewModel is not matched and
        // falls to the else branch.
        when (modelClass) {
            SplashViewModel::class.java -> SplashViewModel(checkAuthTokenUseCase, loggedOutStateObserver)
            // AppLogger is passed as the logger object itself, not taken from the graph.
            LoadingViewModel::class.java -> LoadingViewModel(
                authStateUseCase, clientDataUseCase, connectivityStateProvider, connectivityStateObserver, AppLogger
            )
            VisitorExperienceViewModel::class.java ->
                VisitorExperienceViewModel(visitorExperienceCarousel, urlProvider, pathResources, AppLogger)
            PostVisitorExperienceViewModel::class.java -> PostVisitorExperienceViewModel(authStateUseCase, AppLogger)
            HelpViewModel::class.java -> HelpViewModel(AppLogger, helpConfig, urlProvider)
            else -> throw IllegalArgumentException("Unknown ViewModel $modelClass")
        } as T
    }
}
