package dev.pixelapi.lensora.review

import android.app.Activity
import android.content.Context
import android.util.Log

import java.lang.reflect.Proxy

/**
 * Best-effort Play In-App Review prompt.
 *
 * Uses reflection against the optional `com.google.android.play.core:review`
 * library, so builds without it still work. If the class is unavailable or
 * the flow fails, the failure is only logged.
 */
fun requestInAppReview(activity: Activity) {
    try {
        val managerFactoryClass = Class.forName(
            "com.google.android.play.core.review.ReviewManagerFactory"
        )
        val managerFactoryCreate = managerFactoryClass
            .getMethod("create", Context::class.java)
        val manager = managerFactoryCreate.invoke(null, activity)
        val requestReviewFlow = manager.javaClass.getMethod("requestReviewFlow")
        val requestTask = requestReviewFlow.invoke(manager)

        // requestReviewFlow() returns a Task<ReviewInfo>; addOnCompleteListener
        // takes an OnCompleteListener we build with a Proxy
        val onCompleteListenerClass = Class.forName(
            "com.google.android.gms.tasks.OnCompleteListener"
        )
        // The listener is built with the Tasks library's own class loader so the proxy implements
        // the same interface type that addOnCompleteListener expects.
        val listener = Proxy.newProxyInstance(
            onCompleteListenerClass.classLoader,
            arrayOf(onCompleteListenerClass)
        ) { _, method, args ->
            if (method.name == "onComplete" && args != null) {
                // Returning null satisfies onComplete's void return; any other method called on
                // the proxy also gets null.
                val task = args.getOrNull(0) ?: return@newProxyInstance null
                val isSuccessful = task.javaClass.getMethod("isSuccessful").invoke(task) as Boolean
                // A failed request skips the prompt silently; the task's exception is never read.
                if (isSuccessful) {
                    val reviewInfo = task.javaClass.getMethod("getResult").invoke(task)
                    // launchReviewFlow(activity, info)
                    val launchReviewFlow = manager.javaClass.getMethod(
                        "launchReviewFlow",
                        Activity::class.java,
                        Class.forName("com.google.android.play.core.review.ReviewInfo")
                    )
                    // Exceptions thrown here run inside the callback, after this function has
                    // returned, so the catch blocks below do not see them.
                    launchReviewFlow.invoke(manager, activity, reviewInfo)
                }
            }
            null
        }

        val addOnComplete = requestTask.javaClass
            .getMethod("addOnCompleteListener", onCompleteListenerClass)
        addOnComplete.invoke(requestTask, listener)
    } catch (e: ClassNotFoundException) {
        // Library absent in this build.
        Log.i("InAppReview", "Play Review lib not present — review prompt skipped (debug build)")
    } catch (t: Throwable) {
        // Catches reflection failures such as a missing method or a changed signature, so a
        // library change only costs the prompt.
        Log.w("InAppReview", "Review prompt failed: ${t.message}")
    }
}
