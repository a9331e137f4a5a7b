package se.seltalin.spar

import kotlinx.coroutines.delay
import se.seltalin.spar.ui.Notice

/** Auto-dismiss the shown notice after 5 s, unless another notice replaced it meanwhile. */
internal suspend fun MainActivity.dismissNoticeAfterDelay(shown: Notice?) {
    if (shown == null) return
    delay(5_000)
    // The equality check keeps a newer notice from being cleared by an older timer.
    if (notice == shown) notice = null
}
