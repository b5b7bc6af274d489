/*
 * Stand-in for the membership service (sign-in and billing), which is not rebuilt here: nobody is
 * a member.
 */
package com.norvitix.puremusic.media.compose.feature.vip.server

open class VipServer {
    open suspend fun isVip(): Boolean = false
}
