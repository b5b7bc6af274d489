/*
 * The dialogs of a screen, built from the screen's ComponentContext.
 */
package com.norvitix.puremusic.media.compose.dialog

import com.arkivanov.decompose.ComponentContext

class DialogController(componentContext: ComponentContext)
