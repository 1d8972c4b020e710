package com.calmevo.video.company

import android.net.Uri
import com.calmevo.video.Company

/**
 * CollaborationTheme
 *
 * Describe the company theme
 *
 * @param day the light theme's style
 * @param night the dark theme's style
 *
 */
public class CollaborationTheme(override val day: Company.Theme.Style = CollaborationStyle(Uri.EMPTY),
                                override val night: Company.Theme.Style = CollaborationStyle(Uri.EMPTY)) : Company.Theme {

    /**
     * Light/Dark theme's style
     */
    public class CollaborationStyle(override val logo: Uri) : Company.Theme.Style
}
