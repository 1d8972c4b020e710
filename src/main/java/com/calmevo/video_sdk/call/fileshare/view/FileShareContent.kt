/*
 * Lists the call's shared files as rows of name and sender. An empty list shows the empty state
 * instead.
 */
package com.calmevo.video_sdk.call.fileshare.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calmevo.video.sharedfolder.SharedFile

/**
 * The file-share list: the call's shared files, each with its name and sender, or the empty
 * state while there are none.
 */
@Composable
internal fun FileShareContent(files: List<SharedFile>, modifier: Modifier = Modifier) {
    // The empty state fills the same area the list would take.
    if (files.isEmpty()) {
        FileShareEmptyContent(modifier = modifier.fillMaxSize())
        return
    }
    LazyColumn(modifier = modifier.fillMaxSize()) {
        // Rows are keyed by file id, so they keep their place as the list changes; ids must be
        // unique within the list.
        items(files, key = { it.id }) { file ->
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                // A file without a name shows an empty first line.
                Text(text = file.name.orEmpty(), style = MaterialTheme.typography.subtitle1)
                // The sender is shown by user id.
                Text(text = file.sender.userId, style = MaterialTheme.typography.caption)
            }
        }
    }
}
