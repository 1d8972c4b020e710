package com.calmevo.video_common_ui.model
