/*
 * Wraps an executor in a Compose disposal that calls shutdown. Queued tasks still run, but no new
 * ones are accepted.
 */
package br.com.talvetec

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

internal fun executorDisposeResult(executor: ExecutorService): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        executor.shutdown()
    }
}
