package com.google.accompanist.permissions

import androidx.compose.runtime.Composable

/**
 * Creates a [MultiplePermissionsState] that is remembered
 *
 * @param permissions A list of permission Strings
 * @param onPermissionsResult Optional callback for the permission results
 */
@ExperimentalPermissionsApi
@Composable
fun rememberMultiplePermissionsState(
    permissions: List<String>,
    onPermissionsResult: (Map<String, Boolean>) -> Unit = {},
): MultiplePermissionsState {
    // The default callback ignores the results, a map keyed by permission string.
    return rememberMutableMultiplePermissionsState(permissions, onPermissionsResult)
}
