package com.cyvalin.zero

/** The launcher's horizontal pages; a page opens [Page.path] ("" is the bare home view). */
object LauncherPager {
    data class Page(val path: String, val label: String, val icon: String)
}
