/*
 * Shows the enrollment state from the view model and lets the user enroll, re-enroll or retry,
 * each through enrollDevice. Every time the state becomes Enrolled or NotEnrolled the navigation
 * callback runs, so the navigation's enrollment flag follows both enrollment and re-enrollment.
 */
package net.selvalin.genyou.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import java.text.DateFormat
import java.util.Date
import net.selvalin.genyou.R
import net.selvalin.genyou.ui.screens.EnrollmentViewModel.EnrollmentUiState

@Composable
fun EnrollmentScreen(
    onEnrollmentChanged: () -> Unit,
    viewModel: EnrollmentViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()

    // Lets the navigation follow enrollment and clearing.
    LaunchedEffect(uiState) {
        // Runs again for each new state value; Loading, Enrolling and Error are skipped, so the
        // flag is refreshed only once an outcome is known, including the first NotEnrolled after
        // loading.
        if (uiState is EnrollmentUiState.Enrolled || uiState is EnrollmentUiState.NotEnrolled) {
            onEnrollmentChanged()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        when (val state = uiState) {
            EnrollmentUiState.Loading -> Text(stringResource(R.string.loading))
            EnrollmentUiState.NotEnrolled -> {
                Text(stringResource(R.string.enrollment_status_not_enrolled))
                Button(onClick = viewModel::enrollDevice) {
                    Text(stringResource(R.string.enrollment_button_enroll))
                }
            }
            EnrollmentUiState.Enrolling -> {
                CircularProgressIndicator()
                Text(stringResource(R.string.enrollment_in_progress))
            }
            is EnrollmentUiState.Enrolled -> {
                Text(stringResource(R.string.enrollment_status_enrolled), style = MaterialTheme.typography.titleMedium)
                // Shows the device id, the security level, the enrollment time in the device's
                // locale and time zone, and the days until the certificate expires.
                Text(state.info.deviceId)
                Text(stringResource(R.string.enrollment_security_level, state.info.securityLevel))
                // enrollmentDate is taken as milliseconds since the epoch.
                Text(DateFormat.getDateTimeInstance().format(Date(state.info.enrollmentDate)))
                Text(stringResource(R.string.enrollment_certificate_expiry, state.info.daysUntilExpiry))
                // Re-enrolling goes through the same call as the first enrollment.
                Button(onClick = viewModel::enrollDevice) {
                    Text(stringResource(R.string.enrollment_button_re_enroll))
                }
            }
            is EnrollmentUiState.Error -> {
                // Error keeps the message from the view model and offers the same enrollment call
                // as a retry.
                Text(stringResource(R.string.enrollment_error), color = MaterialTheme.colorScheme.error)
                Text(state.message)
                Button(onClick = viewModel::enrollDevice) {
                    Text(stringResource(R.string.retry))
                }
            }
        }
    }
}
