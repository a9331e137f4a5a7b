/*
 * Adapts a Play services Task to a suspending call that resumes with the task's result or throws
 * its exception once the task completes.
 */
@file:JvmName("NightSampleKt")

package se.seltalin.spar.auto

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * A failed task with no exception still throws an IllegalStateException.
 */
internal suspend fun <T> Task<T>.await(): T =
    suspendCancellableCoroutine { cont ->
        addOnCompleteListener { task ->
            if (task.isSuccessful) cont.resume(task.result)
            else cont.resumeWithException(task.exception ?: IllegalStateException("task failed"))
        }
    }
