/*
 * Supplies the dispose result of a Compose DisposableEffect, releasing the camera when it leaves
 * composition.
 */
package website.orderapp.driver

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture

/**
 * Unbinds all camera use cases when the effect leaves composition; any failure while
 * getting the provider or unbinding is ignored.
 */
internal class CameraUnbindOnDispose(
    private val disposableScope: DisposableEffectScope,
    private val future: ListenableFuture<ProcessCameraProvider>,
) : DisposableEffectResult {
    /**
     * future.get() blocks until the provider is ready; runCatching swallows any failure, and the
     * trailing Unit gives dispose a Unit result.
     */
    override fun dispose() = with(disposableScope) { runCatching { future.get().unbindAll() }; Unit }
}
