/*
 * Drives the camera screen through a single state flow that only this view model writes.
 * `initializeCamera` binds the camera and moves Initializing to Ready, or to Error on failure.
 * `captureAndSignPhoto` runs only from Ready, then steps through Capturing and Signing to Success,
 * which falls back to Ready after two seconds, or to Error. The UI observes `uiState`.
 */
package net.selvalin.genyou.ui.screens

import android.location.Location
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.selvalin.genyou.camera.CameraManager
import net.selvalin.genyou.data.repository.PhotoRepository
import net.selvalin.genyou.data.repository.PhotoRepository.PhotoSigningResult

@HiltViewModel
class CameraViewModel @Inject constructor(
    private val cameraManager: CameraManager,
    private val photoRepository: PhotoRepository
) : ViewModel() {
    
    /**
     * Starts as Initializing, so the screen shows that state before any call is made.
     */
    private val _uiState = MutableStateFlow<CameraUiState>(CameraUiState.Initializing)
    val uiState: StateFlow<CameraUiState> = _uiState.asStateFlow()
    
    fun initializeCamera(lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        // Set before launching, so the UI shows it at once and the success check below finds
        // Initializing.
        _uiState.value = CameraUiState.Initializing
        
        viewModelScope.launch {
            cameraManager.initialize(lifecycleOwner, previewView)
                .onSuccess {
                    // Only move to Ready if no other state has taken over meanwhile
                    if (_uiState.value is CameraUiState.Initializing || _uiState.value is CameraUiState.Error) {
                        // Accepting Error as well lets a retried initialization that succeeds
                        // clear an earlier failure.
                        _uiState.value = CameraUiState.Ready
                    }
                }
                .onFailure { error ->
                    _uiState.value = CameraUiState.Error(error.message ?: "Failed to initialize camera")
                }
        }
    }
    
    fun captureAndSignPhoto(location: Location) {
        viewModelScope.launch {
            // Drops capture requests made in any other state, such as a second tap during
            // Capturing or the Success pause.
            if (_uiState.value !is CameraUiState.Ready) return@launch
            
            try {
                _uiState.value = CameraUiState.Capturing
                
                // Capture photo
                val captureResult = cameraManager.capturePhoto().getOrThrow()
                
                _uiState.value = CameraUiState.Signing
                
                // Sign and store photo
                val signResult = photoRepository.signPhoto(
                    photoData = captureResult.photoData,
                    cameraSettings = captureResult.cameraSettings,
                    location = location
                )
                
                when (signResult) {
                    is PhotoSigningResult.Success -> {
                        _uiState.value = CameraUiState.Success(signResult.photoId)
                        // Reset to ready after a delay
                        delay(2000)
                        _uiState.value = CameraUiState.Ready
                    }
                    is PhotoSigningResult.Error -> {
                        _uiState.value = CameraUiState.Error(signResult.message)
                    }
                }
                
            } catch (e: Exception) {
                _uiState.value = CameraUiState.Error(e.message ?: "Unknown error")
            }
        }
    }
    
    /**
     * Forces Ready from any state without touching the camera, for example to dismiss an Error.
     */
    fun resetState() {
        _uiState.value = CameraUiState.Ready
    }
    
    /**
     * Sealed, so a `when` over these states must cover all six.
     */
    sealed class CameraUiState {
        object Initializing : CameraUiState()
        object Ready : CameraUiState()
        object Capturing : CameraUiState()
        object Signing : CameraUiState()
        data class Success(val photoId: String) : CameraUiState()
        data class Error(val message: String) : CameraUiState()
    }
}
