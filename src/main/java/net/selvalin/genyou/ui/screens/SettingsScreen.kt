/*
 * Shows the server URL and app version and offers clearing the enrollment behind a confirmation
 * dialog. The server URL comes from ApiClient.serverUrl, so it shows the stored setting or the
 * build default. Clearing calls the enrollment view model and then the navigation callback.
 */
package net.selvalin.genyou.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import net.selvalin.genyou.BuildConfig
import net.selvalin.genyou.R
import net.selvalin.genyou.data.api.ApiClient

@Composable
fun SettingsScreen(
    onEnrollmentCleared: () -> Unit,
    viewModel: EnrollmentViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // Plain remember, so an open dialog closes on a configuration change.
    var confirmClear by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(stringResource(R.string.settings_server_url), style = MaterialTheme.typography.titleMedium)
        // Read from the settings on each recomposition, not cached.
        Text(ApiClient.serverUrl(context))
        Text(stringResource(R.string.settings_about), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.settings_version, BuildConfig.VERSION_NAME))
        Button(onClick = { confirmClear = true }) {
            Text(stringResource(R.string.settings_clear_enrollment))
        }
    }

    // Dismissing, by tapping outside or Cancel, only closes the dialog; confirming closes it,
    // clears the enrollment and then tells the navigation to re-read the enrollment status.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text(stringResource(R.string.settings_clear_enrollment)) },
            text = { Text(stringResource(R.string.settings_clear_confirmation)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    viewModel.clearEnrollment()
                    onEnrollmentCleared()
                }) { Text(stringResource(R.string.yes)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}
