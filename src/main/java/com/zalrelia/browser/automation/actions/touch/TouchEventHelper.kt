/*
 * Sends synthetic touch gestures to a WebView by building MotionEvents and dispatching them on the
 * main thread. A tap is a down, an 80 ms pause, then an up at the same point. A swipe is a down at
 * the start, 20 evenly spaced moves, then an up at the end. All events of one gesture share its
 * downTime, and each event is recycled right after dispatch.
 */
package com.zalrelia.browser.automation.actions.touch

import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Низкоуровневый помощник для синтетической отправки touch-событий в WebView.
 * Использует MotionEvent.obtain + WebView.dispatchTouchEvent.
 */
object TouchEventHelper {
    /**
     * Returns true only when both the down and the up report being handled. Main.immediate runs
     * the body at once if the caller is already on the main thread.
     */
    suspend fun tap(webView: WebView, x: Float, y: Float): Boolean = withContext(Dispatchers.Main.immediate) {
        val downTime = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0)
        val dispatchedDown = try {
            webView.dispatchTouchEvent(down)
        } finally {
            // Recycling in finally returns the event to the pool even if dispatch throws.
            down.recycle()
        }
        // The pause suspends without blocking the main thread and gives the up a later eventTime
        // than the down.
        delay(80)
        val up = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0)
        val dispatchedUp = try {
            webView.dispatchTouchEvent(up)
        } finally {
            up.recycle()
        }
        dispatchedDown && dispatchedUp
    }

    /**
     * Dispatch results are ignored here, so the caller gets no success flag.
     */
    suspend fun swipe(
        webView: WebView,
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float,
        duration: Long = 400L,
    ) {
        withContext(Dispatchers.Main.immediate) {
            val downTime = SystemClock.uptimeMillis()
            val down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, startX, startY, 0)
            try {
                webView.dispatchTouchEvent(down)
            } finally {
                down.recycle()
            }
            val steps = 20
            // With the default 400 ms this gives 20 ms per step, and any duration under 20 gives
            // 0, which is raised to 1 ms.
            val stepDelay = (duration / steps).coerceAtLeast(1)
            for (i in 1..steps) {
                // The fraction runs from 0.05 to 1.0, so the last move lands on the end point. For
                // example, with startX 100, endX 300 and i = 5, x is 150.
                val fraction = i.toFloat() / steps.toFloat()
                val currentX = startX + (endX - startX) * fraction
                val currentY = startY + (endY - startY) * fraction
                val moveTime = SystemClock.uptimeMillis()
                val move = MotionEvent.obtain(downTime, moveTime, MotionEvent.ACTION_MOVE, currentX, currentY, 0)
                try {
                    webView.dispatchTouchEvent(move)
                } finally {
                    move.recycle()
                }
                delay(stepDelay)
            }
            val up = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, endX, endY, 0)
            try {
                webView.dispatchTouchEvent(up)
            } finally {
                up.recycle()
            }
        }
    }
}
