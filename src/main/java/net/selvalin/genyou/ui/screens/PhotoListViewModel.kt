/*
 * Exposes the repository's photo list to the photo list screen as a StateFlow. It passes verify
 * and delete requests to the repository on viewModelScope. Neither call returns a result here; the
 * ViewModel holds no state besides the shared photos flow.
 */
package net.selvalin.genyou.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import net.selvalin.genyou.data.local.entities.SignedPhotoEntity
import net.selvalin.genyou.data.repository.PhotoRepository

/**
 * ViewModel for photo list screen.
 */
class PhotoListViewModel @Inject constructor(
    private val photoRepository: PhotoRepository
) : ViewModel() {

    /**
     * Collects upstream only while the screen subscribes, stays active 5000 ms after the last
     * collector leaves, and shows an empty list until the first emission.
     */
    val photos: StateFlow<List<SignedPhotoEntity>> = photoRepository.getAllPhotos()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    fun verifyPhoto(photoId: String) {
        viewModelScope.launch {
            // The result of the server verification is discarded.
            photoRepository.verifyPhotoWithServer(photoId)
        }
    }

    fun deletePhoto(photoId: String) {
        viewModelScope.launch {
            photoRepository.deletePhoto(photoId)
        }
    }
}
