package com.miui.torrera.miclaw.data

import androidx.appfunctions.AppFunctionSerializable

/**
 * 通用返回值对象
 */
@AppFunctionSerializable(isDescribedByKDoc = true)
data class TorreRaResult(
    /**
     * 操作是否成功
     */
    val success: Boolean,
    /**
     * 操作结果的文字描述（给AI或用户看的）
     */
    val message: String,
    /**
     * 对应的设置项Key
     */
    val key: String,
    /**
     * 对应的设置项value
     */
    val value: String,
)
