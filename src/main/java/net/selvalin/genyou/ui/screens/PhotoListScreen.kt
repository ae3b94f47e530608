/*
 * Lists the saved photos from the view model as cards with time, hash and verification result,
 * each with a verify and a delete button that pass the photo's id to the view model. The list
 * follows the photos flow, so results of verify and delete show once the view model publishes
 * them.
 */
package net.selvalin.genyou.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import java.text.DateFormat
import java.util.Date
import net.selvalin.genyou.R

@Composable
fun PhotoListScreen(viewModel: PhotoListViewModel = hiltViewModel()) {
    val photos by viewModel.photos.collectAsState()

    // An empty list shows only a message and returns before the LazyColumn is built.
    if (photos.isEmpty()) {
        Text(stringResource(R.string.photo_list_empty))
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keyed by id so a card keeps its place and state when others are deleted or the list
        // reorders.
        items(photos, key = { it.id }) { photo ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // timestamp is read as milliseconds since the epoch.
                    Text(DateFormat.getDateTimeInstance().format(Date(photo.timestamp)))
                    Text(photo.photoHash)
                    // The trust score is shown only for verified photos.
                    Text(
                        if (photo.verified) stringResource(R.string.photo_verified, photo.trustScore)
                        else stringResource(R.string.photo_not_verified)
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { viewModel.verifyPhoto(photo.id) }) {
                            Text(stringResource(R.string.photo_verify_button))
                        }
                        OutlinedButton(onClick = { viewModel.deletePhoto(photo.id) }) {
                            Text(stringResource(R.string.photo_delete_button))
                        }
                    }
                }
            }
        }
    }
}
