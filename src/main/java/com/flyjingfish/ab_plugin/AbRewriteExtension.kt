package com.flyjingfish.ab_plugin

/**
 * Blank values are ignored, so the package name is then detected from the Android extension.
 */
open class AbRewriteExtension {
    /**
     * 可手动覆盖目标包名（默认从 android.namespace / applicationId 自动识别）
     */
    var forcedPackageName: String? = null
}
