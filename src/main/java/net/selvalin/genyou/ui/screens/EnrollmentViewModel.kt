/*
 * Tracks whether the device is enrolled and exposes that to the enrollment screen as one state
 * flow. Creating the ViewModel starts a status check right away. Enrolling and clearing run on
 * viewModelScope and then update the state. A successful enrollment re-runs the status check, so
 * the Enrolled details are always rebuilt from secure storage. Every path writes the same private
 * mutable flow, so whichever coroutine assigns last decides what the screen shows.
 */
package net.selvalin.genyou.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.selvalin.genyou.data.local.SecureStorage
import net.selvalin.genyou.data.repository.EnrollmentRepository
import net.selvalin.genyou.utils.Constants
import net.selvalin.genyou.utils.daysUntil

/**
 * ViewModel for device enrollment screen.
 */
class EnrollmentViewModel @Inject constructor(
    private val enrollmentRepository: EnrollmentRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    /**
     * Starts as Loading; no method sets Loading again, so it is shown only until the first status
     * check finishes.
     */
    private val _uiState = MutableStateFlow<EnrollmentUiState>(EnrollmentUiState.Loading)
    val uiState: StateFlow<EnrollmentUiState> = _uiState.asStateFlow()

    init {
        checkEnrollmentStatus()
    }

    fun checkEnrollmentStatus() {
        viewModelScope.launch {
            try {
                if (enrollmentRepository.isEnrolled()) {
                    // A missing device id becomes an empty string and a missing security level
                    // becomes Constants.SecurityLevel.UNKNOWN. The certificate expiry is read
                    // twice: once as the raw value and once wrapped in a Date and passed through
                    // daysUntil.
                    val info = EnrollmentInfo(
                        deviceId = secureStorage.getDeviceId() ?: "",
                        securityLevel = secureStorage.getSecurityLevel() ?: Constants.SecurityLevel.UNKNOWN,
                        enrollmentDate = secureStorage.getEnrollmentDate(),
                        certificateExpiry = secureStorage.getCertificateExpiry(),
                        daysUntilExpiry = Date(secureStorage.getCertificateExpiry()).daysUntil()
                    )
                    _uiState.value = EnrollmentUiState.Enrolled(info)
                } else {
                    _uiState.value = EnrollmentUiState.NotEnrolled
                }
            } catch (e: Exception) {
                // Any exception from the repository or storage reads turns into Error, and a null
                // message becomes "Unknown error".
                _uiState.value = EnrollmentUiState.Error(e.message ?: "Unknown error")
            }
        }
    }

    fun enrollDevice() {
        viewModelScope.launch {
            // Set before the suspending call so the screen can show progress while the repository
            // works.
            _uiState.value = EnrollmentUiState.Enrolling

            when (val result = enrollmentRepository.enrollDevice()) {
                is EnrollmentRepository.EnrollmentResult.Success -> {
                    // Success carries no details. The check launches a separate coroutine, so the
                    // state stays Enrolling until storage has been read.
                    checkEnrollmentStatus()
                }
                is EnrollmentRepository.EnrollmentResult.Error -> {
                    _uiState.value = EnrollmentUiState.Error(result.message)
                }
            }
        }
    }

    fun clearEnrollment() {
        viewModelScope.launch {
            enrollmentRepository.clearEnrollment()
            // Set directly after clearing, without re-checking the repository.
            _uiState.value = EnrollmentUiState.NotEnrolled
        }
    }

    sealed class EnrollmentUiState {
        object Loading : EnrollmentUiState()
        object NotEnrolled : EnrollmentUiState()
        object Enrolling : EnrollmentUiState()
        data class Enrolled(val info: EnrollmentInfo) : EnrollmentUiState()
        data class Error(val message: String) : EnrollmentUiState()
    }

    data class EnrollmentInfo(
        val deviceId: String,
        val securityLevel: String,
        val enrollmentDate: Long,
        val certificateExpiry: Long,
        val daysUntilExpiry: Long
    )
}
