/*
 * Builds mpv player instances with fixed audio-only options and manages one equalizer audio filter
 * on each. Instances come only from create, which fills an option map and maps the replay-gain
 * mode. setEqualizer then adds or removes a single labeled lavfi filter through mpv commands.
 */
package com.norvitix.puremusic.player

import com.norvitix.puremusic.media.settings.EqualizerState.EqualizerSettings

class MpvPlayer private constructor(application: Any, options: Map<String, String>) : MpvPlayer2(application, options) {

    /**
     * Last filter chain sent; a repeat of the same chain skips the command.
     */
    private var mEq: String = ""

    fun setEqualizer(state: EqualizerSettings) {
        val eq = state.filterChain()
        if (eq == mEq) {
            return
        }
        // The same label is used for add and remove, so remove targets the filter added here.
        val name = "@puremusic-eq"

        if (eq.isEmpty()) {
            sendCommand("af", "remove", name)
        } else {
            sendCommand("af", "add", "${name}:lavfi=[${eq}]")
        }

        mEq = eq
    }

    companion object {

        fun create(replayGain: Int): MpvPlayer {
            // Every option is fixed except replaygain; for example, replayGain 3 falls to the last
            // branch and disables it.
            val options = hashMapOf<String, String>()
            // 设置 mpv 播放器首选项
            // 禁用 mpv 配置文件
            options["config"] = "no"
            // 速度配置文件
            options["profile"] = "fast"
            // 启用缓存
            options["cache"] = "yes"
            // 启用解复用器线程
            options["demuxer-thread"] = "yes"
            // 强制可寻址
            options["force-seekable"] = "yes"
            // 退出时不保存位置
            options["save-position-on-quit"] = "no"
            // 优先使用嵌入式元数据
            options["audio-display"] = "embedded-first"
            // 不进行视频输出
            options["vo"] = "null"
            // HTTP 请求头
            options["http-header-fields"] = "request-from: musicplayer"

            // 设置重放增益
            options["replaygain"] = when (replayGain) {
                1 -> "track"  // 单个音轨重放增益
                2 -> "album"  // 专辑重放增益
                else -> "no"  // 禁用重放增益
            }
            // 禁用重放增益剪裁
            options["replaygain-clip"] = "no"

            // 返回新的 MpvPlayer 实例
            return MpvPlayer(Unit, options)
        }
    }
}
