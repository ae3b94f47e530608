/*
 * Holds whether the device is enrolled as a StateFlow read from the repository.
 */
package net.selvalin.genyou.ui.navigation

import androidx.lifecycle.ViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.selvalin.genyou.data.repository.EnrollmentRepository

/**
 * Enrollment state for the navigation; screens that enroll or clear call refreshEnrollmentStatus.
 */
class NavigationViewModel @Inject constructor(
    private val enrollmentRepository: EnrollmentRepository
) : ViewModel() {

    /**
     * Seeded once from the repository when the view model is created; later changes show only
     * after a refresh.
     */
    private val _isEnrolled = MutableStateFlow(enrollmentRepository.isEnrolled())

    fun isEnrolled(): StateFlow<Boolean> = _isEnrolled.asStateFlow()

    fun refreshEnrollmentStatus() {
        // A StateFlow emits only when the value differs, so refreshing with the same status
        // recomposes nothing.
        _isEnrolled.value = enrollmentRepository.isEnrolled()
    }
}
