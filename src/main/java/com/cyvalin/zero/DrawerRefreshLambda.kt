/*
 * Binds a fixed set of drawer arguments so that each JSONObject it receives is handed, together
 * with them, to drawerRefresh.
 */
package com.cyvalin.zero

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class DrawerRefreshLambda(
    private val set: Set<String>,
    private val label: String,
    private val renderer: SceneRenderer,
    private val callback: Function1<JSONObject, Unit>,
    private val refreshed: Ref.BooleanRef,
    private val since: Long,
    private val layout: LinearLayout
) : Function1<JSONObject, Unit> {
    /**
     * refreshed and layout are shared references, so anything drawerRefresh changes on them is
     * seen by every other holder of the same objects.
     */
    override fun invoke(obj: JSONObject) =
        drawerRefresh(
            set,
            label,
            renderer,
            callback,
            refreshed,
            since,
            layout,
            obj
        )
}
