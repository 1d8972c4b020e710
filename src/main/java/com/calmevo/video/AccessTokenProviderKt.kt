package com.calmevo.video
