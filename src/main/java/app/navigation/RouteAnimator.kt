/*
 * Builds a new, unstarted linear animator on each call; nothing here listens to it or starts it.
 */
package app.navigation

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator

object RouteAnimator {
    /**
     * Counts 0 to 100 over 2 s: the percent of the route that the progress line covers.
     */
    fun createRouteAnimator(): ValueAnimator = ValueAnimator.ofInt(0, 100).apply {
        duration = 2000
        interpolator = LinearInterpolator()
    }
}
