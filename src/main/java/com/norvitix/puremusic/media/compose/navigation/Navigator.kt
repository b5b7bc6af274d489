/*
 * Navigation of a screen between its tabs, built from the screen's ComponentContext.
 */
package com.norvitix.puremusic.media.compose.navigation

import com.arkivanov.decompose.ComponentContext

class Navigator(componentContext: ComponentContext, tabs: () -> List<Any>)
