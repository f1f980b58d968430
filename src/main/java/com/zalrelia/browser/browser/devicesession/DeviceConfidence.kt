/*
 * Ranks how strongly the device service matched this device, from NONE up to HIGH.
 */
package com.zalrelia.browser.browser.devicesession

enum class DeviceConfidence {
    NONE,
    LOW,
    MEDIUM,
    HIGH,
}
