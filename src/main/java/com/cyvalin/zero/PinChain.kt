package com.cyvalin.zero

import android.app.Activity
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Adds apps to the Home screen by chaining Android's pin dialog.
 *
 * `ShortcutManager.requestPinShortcut` shows a system "Add to Home screen" sheet
 * for every pin. Pins are queued and fed into that sheet one at a time. To count
 * the adds for the toast we compare the size of `ShortcutManager.getPinnedShortcuts()`
 * before and after each request: it only grows when a pin lands.
 *
 * `requestPinShortcut` returns immediately, so the chain is advanced from
 * [resume]. The queue lives in this object, outside any single activity.
 */
object PinChain {

    class Item(val id: String, val info: ShortcutInfo)

    private val queue = ArrayDeque<Item>()
    /**
     * -1 means no pin request is being compared: a read failed, none was sent yet, or the chain
     * ended. step() then skips the cancel check and does not count a placement.
     */
    private var countBefore = -1
    private var placed = 0
    private var total = 0

    /** Queue [items] and start the chain if it is idle. */
    fun start(activity: Activity, items: List<Item>) {
        val sm = activity.getSystemService(ShortcutManager::class.java) ?: return
        // Skip ones already on the Home screen (or already queued) so a re-tap
        // on an "all installed" list reports that instead of re-prompting.
        val pinned = runCatching { sm.pinnedShortcuts.map { it.id }.toSet() }.getOrElse { emptySet() }
        // Drops ids already pinned or already waiting in the queue, so a repeat tap during a
        // running chain does not queue the same app twice.
        val fresh = items.filter { it.id !in pinned && queue.none { q -> q.id == it.id } }
        if (fresh.isEmpty()) {
            toast(activity, "All of those are already on your Home screen")
            return
        }
        // Only an empty queue starts the chain here; otherwise the running chain picks up the new
        // items from resume().
        val wasIdle = queue.isEmpty()
        queue.addAll(fresh)
        // total builds up across calls until settle() or a failed request resets it, so the toast
        // reports one figure per chain.
        total += fresh.size
        if (wasIdle) {
            placed = 0
            next(activity)
        }
    }

    /** Advances (or settles) the chain when the activity resumes. */
    fun resume(activity: Activity) {
        if (queue.isEmpty() && countBefore < 0) return
        // Give the dialog a moment to close before reading the pin count
        // and firing the next request.
        Handler(Looper.getMainLooper()).postDelayed({ step(activity) }, 450)
    }

    private fun step(activity: Activity) {
        if (queue.isEmpty() && countBefore < 0) return
        val sm = activity.getSystemService(ShortcutManager::class.java) ?: run { queue.clear(); return }
        val now = runCatching { sm.pinnedShortcuts.size }.getOrDefault(-1)
        // Example: 5 pinned before the request and 5 after means it was cancelled; 6 after means
        // it landed. A failed read (-1) on either side skips this check.
        if (countBefore >= 0 && now >= 0 && now <= countBefore) {
            // The last request did not land: the user cancelled the dialog. Stop
            // rather than barrage them with the rest of the queue.
            val remaining = queue.size
            queue.clear()
            countBefore = -1
            toast(
                activity,
                if (placed > 0) "Added $placed of $total; stopped, $remaining left"
                else "Stopped adding apps",
            )
            settle(activity)
            return
        }
        // A failed read still counts the request as placed, because only a count that did not grow
        // stops the chain.
        if (countBefore >= 0) placed++
        next(activity)
    }

    private fun next(activity: Activity) {
        val sm = activity.getSystemService(ShortcutManager::class.java) ?: run { queue.clear(); return }
        val item = queue.removeFirstOrNull() ?: run {
            // Queue drained cleanly: every request landed.
            countBefore = -1
            toast(activity, "Added $placed app${if (placed == 1) "" else "s"} to your Home screen")
            settle(activity)
            return
        }
        // The count is taken just before the request, so the next step() can tell whether this one
        // landed.
        countBefore = runCatching { sm.pinnedShortcuts.size }.getOrDefault(-1)
        // With a null callback no result is reported, which is why the pinned count is compared
        // instead.
        val ok = runCatching { sm.requestPinShortcut(item.info, null) }.getOrDefault(false)
        if (!ok) {
            // The pin request failed: say so and drop the rest of the queue.
            toast(activity, "Android could not add ${item.info.shortLabel}")
            queue.clear()
            countBefore = -1
            // settle() is not called on this path, so the counters are reset here.
            total = 0
            placed = 0
        }
    }

    private fun settle(activity: Activity) {
        HomeMirror.sync(activity, true)
        total = 0
        placed = 0
    }

    private fun toast(activity: Activity, msg: String) {
        // A toast that fails to show must not interrupt the chain.
        runCatching { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }
    }
}
