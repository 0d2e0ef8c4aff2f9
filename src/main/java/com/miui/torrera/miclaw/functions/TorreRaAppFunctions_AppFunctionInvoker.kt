/*
 * Routes a call for the one supported function id to TorreRaAppFunctions.torreraSettings and
 * returns its TorreRaResult. unsafeInvoke rejects any other id, obtains the enclosing instance
 * through ConfigurableAppFunctionFactory, then casts entries from the parameters map into the
 * call's arguments.
 */
package com.miui.torrera.miclaw.functions

import androidx.appfunctions.AppFunctionContext
import androidx.appfunctions.AppFunctionFunctionNotFoundException
import androidx.appfunctions.service.internal.AppFunctionInvoker
import androidx.appfunctions.service.internal.ConfigurableAppFunctionFactory
import com.miui.torrera.miclaw.data.TorreRaResult

internal class `$TorreRaAppFunctions_AppFunctionInvoker` : AppFunctionInvoker {
    public override fun getSupportedFunctionIds(): Set<String> = setOf("com.miui.torrera.miclaw.functions.TorreRaAppFunctions#torreraSettings")

    @Suppress(names = ["RestrictedApi"])
    public override suspend fun unsafeInvoke(
        context: AppFunctionContext,
        functionIdentifier: String,
        parameters: Map<String, Any?>,
    ): TorreRaResult {
        // Only the id that getSupportedFunctionIds advertises is accepted.
        if (functionIdentifier !=
            "com.miui.torrera.miclaw.functions.TorreRaAppFunctions#torreraSettings"
        ) {
            throw AppFunctionFunctionNotFoundException("Unable to find ${functionIdentifier}")
        }

        val appFunctionContext = ConfigurableAppFunctionFactory (
            context.context,
        ) {
            TorreRaAppFunctions()
        }
        val enclosingClass=appFunctionContext.createEnclosingClass(TorreRaAppFunctions::class.java)

        // If "action" or "target" is missing or null, the cast to non-null String fails. "value"
        // may be absent or null.
        return enclosingClass.torreraSettings(
            appFunctionContext = context,
            action = parameters["action"] as String,
            target = parameters["target"] as String,
            value = parameters["value"] as String?,
        )
    }
}
