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
 * Creates every ViewModel of the app from the object graph.
 */
class ActivityViewModelFactory(private val graph: AppGraph) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = with(graph) {
        when (modelClass) {
            SplashViewModel::class.java -> SplashViewModel(checkAuthTokenUseCase, loggedOutStateObserver)
            LoadingViewModel::class.java -> LoadingViewModel(
                authStateUseCase, clientDataUseCase, connectivityStateProvider, connectivityStateObserver, AppLogger
            )
            VisitorExperienceViewModel::class.java ->
                VisitorExperienceViewModel(visitorExperienceCarousel, urlProvider, pathResources, AppLogger)
            PostVisitorExperienceViewModel::class.java -> PostVisitorExperienceViewModel(authStateUseCase, AppLogger)
            HelpViewModel::class.java -> HelpViewModel(AppLogger, helpConfig, urlProvider)
            MainWebViewModel::class.java -> mainWebViewModelFactory.create(modelClass)
            else -> throw IllegalArgumentException("Unknown ViewModel $modelClass")
        } as T
    }
}
