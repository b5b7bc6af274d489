/*
 * Coroutine scopes tied to a Decompose lifecycle owner: cancelled when its lifecycle is destroyed.
 */
package com.norvitix.puremusic.media.util

import com.arkivanov.essenty.lifecycle.LifecycleOwner
import com.arkivanov.essenty.lifecycle.doOnDestroy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

object ScopeUtils {
    fun createScope(owner: LifecycleOwner, context: CoroutineContext): CoroutineScope {
        val scope = CoroutineScope(context)
        owner.lifecycle.doOnDestroy { scope.cancel() }
        return scope
    }
}
