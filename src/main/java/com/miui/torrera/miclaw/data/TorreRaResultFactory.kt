/*
 * Converts a TorreRaResult to and from AppFunctionData registered under the qualified name
 * "com.miui.torrera.miclaw.data.TorreRaResult". toAppFunctionData writes success, message, key and
 * value under those exact string keys, and fromAppFunctionData reads the same keys back. Renaming
 * a key on only one side breaks the round trip.
 */
package com.miui.torrera.miclaw.data

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.internal.AppFunctionSerializableFactory

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
internal class `$TorreRaResultFactory` : AppFunctionSerializableFactory<TorreRaResult> {
    override fun fromAppFunctionData(appFunctionData: AppFunctionData): TorreRaResult {
        val dataWithSpec = appFunctionData.getAppFunctionDataWithSpec(
            "com.miui.torrera.miclaw.data.TorreRaResult",
        )
        // Every field is required. checkNotNull throws IllegalStateException when a key is absent,
        // so data that lacks, for example, "value" fails here rather than producing a partial
        // result.
        return TorreRaResult(
            success = checkNotNull(dataWithSpec.getBooleanOrNull("success")),
            message = checkNotNull(dataWithSpec.getStringOrNull("message")),
            key = checkNotNull(dataWithSpec.getStringOrNull("key")),
            value = checkNotNull(dataWithSpec.getStringOrNull("value")),
        )
    }

    override fun toAppFunctionData(appFunctionSerializable: TorreRaResult): AppFunctionData {
        val builder = getAppFunctionDataBuilder("com.miui.torrera.miclaw.data.TorreRaResult")
        builder.setBoolean(
            "success",
            appFunctionSerializable.success,
        )
        builder.setString(
            "message",
            appFunctionSerializable.message,
        )
        builder.setString(
            "key",
            appFunctionSerializable.key,
        )
        builder.setString(
            "value",
            appFunctionSerializable.value,
        )
        return builder.build()
    }
}
