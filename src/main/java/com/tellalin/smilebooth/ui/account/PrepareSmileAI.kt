/*
 * Suspends while the application container's smileAIRepository runs prepare, returning its
 * prepared state.
 */
package com.tellalin.smilebooth.ui.account

import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.smileai.SmileAIPreparedState

internal suspend fun prepareSmileAI(
    app: SmileBoothApplication,
): SmileAIPreparedState = app.container.smileAIRepository.prepare()
