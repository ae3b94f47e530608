/*
 * Builds the app's navigation shell: a scaffold whose top bar title, bottom bar items and NavHost
 * all share one NavController and its current destination. Enrollment state from a Hilt view model
 * is collected as Compose state and, with the current route, drives a LaunchedEffect that rewrites
 * the back stack. The NavHost starts on enrollment, and the effect moves an enrolled user to the
 * camera.
 */
package net.selvalin.genyou.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

@Composable
fun PhotoAuthNavigation() {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination
    val navigationViewModel: NavigationViewModel = hiltViewModel()
    val isEnrolled by navigationViewModel.isEnrolled().collectAsState()
    // Saved across configuration changes, so a rotation does not repeat the one-time camera jump.
    var autoNavigatedToCamera by rememberSaveable { mutableStateOf(false) }

    val items = listOf(
        Screen.Enrollment,
        Screen.Camera,
        Screen.Settings
    )

    // Once enrolled, jump to the camera a single time; otherwise force the enrollment screen.
    LaunchedEffect(isEnrolled, currentDestination?.route) {
        val currentRoute = currentDestination?.route
        if (isEnrolled) {
            // A null route means no entry is shown yet; once the flag is true, later visits to
            // Enrollment while enrolled are left alone.
            if (!autoNavigatedToCamera &&
                (currentRoute == Screen.Enrollment.route || currentRoute == null)) {
                autoNavigatedToCamera = true
                navController.navigate(Screen.Camera.route) {
                    // Pops every entry above the start destination and saves their state, so the
                    // camera sits directly on the start entry.
                    popUpTo(navController.graph.findStartDestination().id) {
                        saveState = true
                    }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        } else {
            // Clearing the flag lets the camera jump happen again if the user becomes enrolled
            // later.
            if (autoNavigatedToCamera) {
                autoNavigatedToCamera = false
            }
            if (currentRoute != Screen.Enrollment.route) {
                navController.navigate(Screen.Enrollment.route) {
                    popUpTo(navController.graph.findStartDestination().id) {
                        // Inclusive popping also removes the start entry, and with restoreState
                        // false no saved state returns, so enrollment is left as the only entry.
                        inclusive = true
                    }
                    launchSingleTop = true
                    restoreState = false
                }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { PhotoAuthTopBarTitle(items, currentDestination) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                )
            )
        },
        bottomBar = {
            NavigationBar {
                // Items get the same controller and destination, so the highlighted item follows
                // routes that the effect changes.
                PhotoAuthNavigationBarItems(items, currentDestination, navController)
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Enrollment.route,
            modifier = Modifier.padding(innerPadding),
            builder = photoAuthGraph(navigationViewModel)
        )
    }
}
