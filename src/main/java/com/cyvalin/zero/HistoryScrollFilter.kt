/*
 * Function-object predicate that is true exactly when its argument is a ScrollView.
 */
package com.cyvalin.zero

import android.widget.ScrollView

object HistoryScrollFilter : Function1<Any?, Boolean> {
    override fun invoke(value: Any?): Boolean {
        return value is ScrollView
    }
}
