package com.calmevo.video_extension_external_camera.internal

/**
 * Names of common USB camera makers by vendor id, for devices that give no manufacturer string.
 */
internal object USBVendorId {
    private val vendors = mapOf(
        0x03f0 to "Hewlett-Packard",
        0x041e to "Creative Technology",
        0x045e to "Microsoft",
        0x046d to "Logitech",
        0x04f2 to "Chicony Electronics",
        0x05a3 to "ARC International",
        0x05ac to "Apple",
        0x0bda to "Realtek Semiconductor",
        0x0c45 to "Microdia",
        0x1415 to "Nam Tai E&E Products (Sony)",
        0x174f to "Syntek",
        0x1bcf to "Sunplus Innovation Technology",
        0x1e4e to "Cubeternet",
        0x2bd9 to "Huddly",
        0x32e4 to "Ailipu Technology",
    )

    fun vendorName(vendorId: Int): String? = vendors[vendorId]
}
