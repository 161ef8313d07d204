package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import ru.norvilio.norvilio.kassakafe.models.CodeSend
import ru.norvilio.norvilio.kassakafe.models.DataResive

// Offers the update when the server version differs, otherwise goes on with the shift
internal class MainActivityUpdateCafeInfoClosure1x5(
    private val activity: MainActivity,
    private val dataResiveInfo: DataResive
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The update prompt needs all three: a version mismatch, storage permission and no open
        // shift; if any one fails, the shift flow goes on instead.
        if (CodeSend.getCode(activity.ctx).ver != dataResiveInfo.ver && activity.isStoragePermissionGranted() && !activity.smenaOpen) {
            activity.showUpdate()
        } else activity.getSumSmenaOpen()
    }
}
