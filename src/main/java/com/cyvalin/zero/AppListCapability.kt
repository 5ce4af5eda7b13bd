/*
 * Builds an Android launcher panel: a searchable grid of launchable activities, gathered through
 * LauncherApps across user profiles, with a PackageManager query for the current user as the
 * fallback. run clears the host and inserts the panel from buildView. buildView starts a
 * background thread that calls launchableApps, then swaps the result into a local list on the UI
 * thread. renderApps filters that list by the search text, rebuilds a "Continue" row from launch
 * times kept in SharedPreferences, and lays the filtered apps out in rows of equal-width cells.
 * Tapping a cell launches the app, records the time and re-renders.
 */
package com.cyvalin.zero

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.util.Locale

import kotlin.concurrent.thread

/**
 * Native launcher surface listing launchable apps from LauncherApps, including
 * managed-profile activities.
 */
class AppListCapability : NativeBridge.Capability {
    companion object {
        /**
         * Lists launchable activities across all user profiles, falling back to
         * PackageManager for the current user when none are found.
         */
        fun launchableApps(activity: Activity, includeZero: Boolean = false): List<LaunchableApp> {
            val ownPackage = activity.packageName
            val primaryUser = Process.myUserHandle()
            // Either service may be null. Every use goes through ?., so a missing service gives an
            // empty result and leads to the PackageManager fallback.
            val launcherApps = activity.getSystemService(LauncherApps::class.java)
            val userManager = activity.getSystemService(UserManager::class.java)
            val profileApps = try {
                // When no profiles are reported, the current user alone is queried, so the flatMap
                // still runs once.
                val profiles = launcherApps?.profiles.orEmpty().ifEmpty { listOf(primaryUser) }
                profiles.flatMap { user ->
                    val serial = userManager?.getSerialNumberForUser(user) ?: user.hashCode().toLong()
                    launcherApps?.getActivityList(null, user).orEmpty().mapNotNull { info ->
                        val component = info.componentName
                        val packageName = component.packageName
                        // With includeZero false, this app's own package is dropped. buildView
                        // passes true only when hosted by HomeActivity.
                        if (!includeZero && packageName == ownPackage) return@mapNotNull null
                        LaunchableApp(
                            label = info.label?.toString()?.takeIf { it.isNotBlank() } ?: packageName,
                            icon = runCatching { info.getBadgedIcon(0) }.getOrNull(),
                            packageName = packageName,
                            component = component,
                            user = user,
                            profileLabel = if (user == primaryUser) "" else "Profile",
                            stableKey = "$serial:${component.flattenToShortString()}"
                        )
                    }
                }
            } catch (_: Throwable) { emptyList() }
            // The first entry per stableKey is kept. Entries sort by lowercased label, then by
            // profileLabel, so the current-user copy ("") precedes the "Profile" copy of the same
            // label.
            if (profileApps.isNotEmpty()) return profileApps
                .distinctBy { it.stableKey }
                .sortedWith(compareBy({ it.label.lowercase() }, { it.profileLabel }))
            // This path is reached only when the profile path found nothing, and it sees
            // current-user apps only. Its keys use the "current:" prefix instead of a serial, so
            // launch times saved under one path are not found under the other.
            return try {
                val pm = activity.packageManager
                val intent = Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
                pm.queryIntentActivities(intent, 0).mapNotNull { info ->
                    val ai = info.activityInfo ?: return@mapNotNull null
                    val packageName = ai.packageName ?: return@mapNotNull null
                    if (!includeZero && packageName == ownPackage) return@mapNotNull null
                    val component = ComponentName(packageName, ai.name)
                    LaunchableApp(
                        label = info.loadLabel(pm)?.toString()?.takeIf { it.isNotBlank() } ?: packageName,
                        icon = runCatching { info.loadIcon(pm) }.getOrNull(),
                        packageName = packageName,
                        component = component,
                        user = primaryUser,
                        profileLabel = "",
                        stableKey = "current:${component.flattenToShortString()}"
                    )
                }.distinctBy { it.stableKey }.sortedBy { it.label.lowercase() }.toList()
            } catch (_: Throwable) { emptyList() }
        }

        fun buildView(activity: Activity): View {
            // density turns dp into pixels, e.g. dp(48) at density 2.0 is 96 px.
            val scale = activity.resources.displayMetrics.density
            fun dp(value: Int) = (value * scale).toInt()
            // Uses the theme's primary text colour, with a fixed dark colour if the attribute
            // can't be read. The styled array is recycled in finally even when getColor throws.
            val textColor = runCatching {
                val styled = activity.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
                try { styled.getColor(0, 0xFF172033.toInt()) } finally { styled.recycle() }
            }.getOrDefault(0xFF172033.toInt())

            val root = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(8), dp(8), dp(8), dp(12))
            }
            val search = EditText(activity).apply {
                hint = "Search Android apps"
                contentDescription = "Search Android apps"
                isSingleLine = true
                setPadding(dp(14), dp(10), dp(14), dp(10))
                background = GradientDrawable().apply {
                    setColor(0xFFF1F3F7.toInt())
                    cornerRadius = dp(18).toFloat()
                    setStroke(dp(1), 0x22000000)
                }
            }
            val status = TextView(activity).apply {
                text = "Loading Android apps…"
                setTextColor(0xFF6B7280.toInt())
                textSize = 12f
                setPadding(dp(4), dp(10), dp(4), dp(8))
            }
            val recents = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val grid = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            // The order of these addView calls sets the vertical order: search, recents, status,
            // grid.
            root.addView(search, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            root.addView(recents, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            root.addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            root.addView(grid, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

            // renderApps captures this list. It stays empty until the background load assigns the
            // discovered apps on the UI thread.
            var apps: List<LaunchableApp> = emptyList()
            // Holds one "last:<stableKey>" timestamp per app launched from the panel.
            val prefs = activity.getSharedPreferences("zero_launcher_apps", Context.MODE_PRIVATE)

            // Returns null when the theme lacks the attribute, which leaves the cell without a
            // press highlight.
            fun selectable(): Drawable? {
                val value = TypedValue()
                return if (activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
                    ContextCompat.getDrawable(activity, value.resourceId)
                } else null
            }

            // lateinit breaks the cycle: cell click listeners call renderApps, which builds cells
            // with appCell. It is assigned before any cell is created.
            lateinit var renderApps: (String) -> Unit

            fun appCell(app: LaunchableApp): View = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(3), dp(9), dp(3), dp(9))
                isClickable = true
                isFocusable = true
                contentDescription = "Open ${app.label}"
                foreground = selectable()
                setOnClickListener {
                    val launcherApps = activity.getSystemService(LauncherApps::class.java)
                    // LauncherApps is tried first because it can start activities in other
                    // profiles; a null service counts as failure. The plain launcher intent is
                    // tried only for current-user apps.
                    val opened = runCatching {
                        launcherApps?.startMainActivity(app.component, app.user, null, null)
                        launcherApps != null
                    }.getOrDefault(false) || runCatching {
                        if (app.user != Process.myUserHandle()) false else {
                            activity.startActivity(Intent(Intent.ACTION_MAIN).apply {
                                addCategory(Intent.CATEGORY_LAUNCHER)
                                component = app.component
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                            })
                            true
                        }
                    }.getOrDefault(false)
                    if (opened) {
                        // The launch time is saved, then the panel re-renders with the current
                        // query so a shown Continue row moves this app to the front.
                        prefs.edit().putLong("last:${app.stableKey}", System.currentTimeMillis()).apply()
                        renderApps(search.text?.toString().orEmpty())
                    } else Toast.makeText(activity, "${app.label} could not be opened", Toast.LENGTH_SHORT).show()
                }
                addView(ImageView(activity).apply {
                    setImageDrawable(app.icon); scaleType = ImageView.ScaleType.FIT_CENTER
                }, LinearLayout.LayoutParams(dp(48), dp(48)))
                addView(TextView(activity).apply {
                    text = if (app.profileLabel.isEmpty()) app.label else "${app.label} · ${app.profileLabel}"
                    setTextColor(textColor); textSize = 12f; gravity = Gravity.CENTER
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(MATCH_PARENT, dp(42)).apply { topMargin = dp(5) })
            }

            renderApps = { rawQuery ->
                val query = rawQuery.trim().lowercase(Locale.ROOT)
                val filtered = if (query.isEmpty()) apps else apps.filter { app ->
                    app.label.lowercase(Locale.ROOT).contains(query) ||
                        app.packageName.lowercase(Locale.ROOT).contains(query) ||
                        app.component.className.lowercase(Locale.ROOT).contains(query) ||
                        app.profileLabel.lowercase(Locale.ROOT).contains(query)
                }
                val continueApps = if (query.isNotEmpty()) emptyList() else apps
                    .map { it to prefs.getLong("last:${it.stableKey}", 0L) }
                    .filter { it.second > 0L }
                    .sortedByDescending { it.second }
                    .take(5)
                    .map { it.first }
                recents.visibility = if (continueApps.isEmpty()) View.GONE else View.VISIBLE
                recents.removeAllViews()
                if (continueApps.isNotEmpty()) {
                    recents.addView(TextView(activity).apply { text = "Continue"; setTextColor(textColor); textSize = 15f; setPadding(dp(4), dp(14), dp(4), dp(4)) })
                    recents.addView(LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        // Zero width with weight 1 makes up to five cells share the row equally.
                        continueApps.forEach { app -> addView(appCell(app), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) }
                    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                }
                status.text = when {
                    // This tests the full list, so the message also shows while the load is still
                    // running.
                    apps.isEmpty() -> "No other launchable Android apps are visible"
                    query.isEmpty() -> "${apps.size} Android apps"
                    else -> "${filtered.size} of ${apps.size} Android apps"
                }
                grid.removeAllViews()
                val columns = maxOf(3, activity.resources.displayMetrics.widthPixels / dp(104))
                filtered.chunked(columns).forEach { rowApps ->
                    grid.addView(LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        // A short last row is padded with empty Views, so its cells keep the width
                        // of cells in full rows.
                        repeat(columns) { column ->
                            val app = rowApps.getOrNull(column)
                            addView(if (app == null) View(activity) else appCell(app), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                        }
                    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                }
            }

            search.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Each keystroke rebuilds the recents row and the whole grid.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderApps(s?.toString().orEmpty())
                override fun afterTextChanged(s: Editable?) {}
            })
            // App discovery runs off the UI thread. apps is replaced only on the UI thread, so
            // renderApps never sees a partial list. Typing before the load finishes renders
            // against the empty list; the finished load renders with the query typed so far.
            thread(name = "zero-applist", isDaemon = true) {
                // includeZero is true when hosted by HomeActivity, so this app lists itself there.
                val discovered = launchableApps(activity, includeZero = activity is HomeActivity)
                activity.runOnUiThread { apps = discovered; renderApps(search.text?.toString().orEmpty()) }
            }
            // The ScrollView lets the grid scroll inside the fixed height that run gives it.
            return ScrollView(activity).apply { addView(root) }
        }
    }

    /**
     * stableKey removes duplicate entries and names the launch-time preference. user and component
     * pick the profile and activity to start.
     */
    data class LaunchableApp(
        val label: String,
        val icon: Drawable?,
        val packageName: String,
        val component: ComponentName,
        val user: UserHandle,
        val profileLabel: String,
        val stableKey: String
    )

    /**
     * Replaces the host's content with a fresh panel 68% of the screen height tall, e.g. 1632 px
     * on a 2400 px screen.
     */
    override fun run(ctx: NativeBridge.Ctx) {
        val activity = ctx.activity
        ctx.host.removeAllViews()
        ctx.host.addView(
            buildView(activity),
            FrameLayout.LayoutParams(MATCH_PARENT, (activity.resources.displayMetrics.heightPixels * 0.68).toInt())
        )
    }
}
