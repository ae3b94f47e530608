/*
 * Defines the three top-level destinations, each with a route, title and icon, and builds the top
 * bar title, the bottom bar items and the navigation graph from them. Routes link these parts: the
 * title and the selected item are found by matching the current destination's route, and the graph
 * registers a screen under each route.
 */
package net.selvalin.genyou.ui.navigation

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import net.selvalin.genyou.R
import net.selvalin.genyou.ui.screens.CameraScreen
import net.selvalin.genyou.ui.screens.EnrollmentScreen
import net.selvalin.genyou.ui.screens.SettingsScreen

sealed class Screen(val route: String, @StringRes val title: Int, val icon: ImageVector) {
    object Enrollment : Screen("enrollment", R.string.enrollment_title, Icons.Filled.Lock)
    object Camera : Screen("camera", R.string.camera_title, Icons.Filled.Add)
    object Settings : Screen("settings", R.string.settings_title, Icons.Filled.Settings)
}

@Composable
fun PhotoAuthTopBarTitle(items: List<Screen>, currentDestination: NavDestination?) {
    // Falls back to the app name when there is no destination yet or its route matches none of the
    // items.
    val screen = items.find { it.route == currentDestination?.route }
    Text(stringResource(screen?.title ?: R.string.app_name))
}

@Composable
fun RowScope.PhotoAuthNavigationBarItems(
    items: List<Screen>,
    currentDestination: NavDestination?,
    navController: NavController
) {
    // An item counts as selected when its route is anywhere in the current destination's
    // hierarchy, so a destination nested under it also highlights it.
    items.forEach { screen ->
        NavigationBarItem(
            icon = { Icon(screen.icon, contentDescription = null) },
            label = { Text(stringResource(screen.title)) },
            selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true,
            onClick = {
                navController.navigate(screen.route) {
                    // Popping to the start destination with saved state, plus single top and
                    // restore, keeps one copy of each tab on the stack and brings back a tab's
                    // earlier state when it is reselected.
                    popUpTo(navController.graph.findStartDestination().id) {
                        saveState = true
                    }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        )
    }
}

fun photoAuthGraph(navigationViewModel: NavigationViewModel): NavGraphBuilder.() -> Unit = {
    composable(Screen.Enrollment.route) {
        EnrollmentScreen(onEnrollmentChanged = navigationViewModel::refreshEnrollmentStatus)
    }
    composable(Screen.Camera.route) {
        CameraScreen()
    }
    composable(Screen.Settings.route) {
        SettingsScreen(onEnrollmentCleared = navigationViewModel::refreshEnrollmentStatus)
    }
}
