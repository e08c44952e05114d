/*
 * Decides whether cloud sync may run and builds its endpoint URLs as plain string functions.
 */
package com.ralmeza.studybuddy.data

import com.ralmeza.studybuddy.config.ApiBaseOverride
import com.ralmeza.studybuddy.config.CloudSyncSetting

/**
 * 云端同步（可选）。开启条件：配置里同步总开关打开，且地址是 https 或为覆盖地址。
 * URL 纯函数，便于单测。
 */
object CloudSync {
    /**
     * Sync runs only when the switch is on and the base URL is https or is accepted by
     * ApiBaseOverride.isOverride.
     */
    fun enabled(setting: CloudSyncSetting): Boolean =
        setting.enabled &&
            (setting.baseUrl?.startsWith("https://") == true || ApiBaseOverride.isOverride(setting.baseUrl))

    fun familyUrl(baseUrl: String, familyId: String): String =
        baseUrl.trimEnd('/') + "/api/families/" + familyId

    fun errorsUrl(baseUrl: String): String = baseUrl.trimEnd('/') + "/api/errors"
}
