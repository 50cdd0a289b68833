/*
 * Gradle task that reads a manifest and points each listed spelling of the messaging service's
 * name at the same class name inside the target package. It also forces hardware acceleration on
 * for the UnityPlayerActivity start tag and sets cleartext traffic to true, then writes the result
 * to the output file. All edits are plain string and regex replacements on the whole text, with no
 * XML parsing.
 */
package com.flyjingfish.ab_plugin

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

abstract class RewriteManifestTask : DefaultTask() {

    /**
     * Relative path sensitivity keeps up-to-date checks valid when the project directory moves.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val inputManifest: RegularFileProperty

    @get:OutputFile
    abstract val outputManifest: RegularFileProperty

    @get:Input
    abstract val targetPackageName: Property<String>

    @TaskAction
    fun rewriteManifest() {
        val pkg = targetPackageName.get()
        val targetService = "$pkg.MyFirebaseMessagingService"

        val input = inputManifest.get().asFile
        var xml = input.readText()

        // With package "com.example.app", the relative form and both fully qualified old names all
        // become "com.example.app.MyFirebaseMessagingService". The relative form matches only with
        // no spaces around "=".
        xml = xml.replace(
            "android:name=\".MyFirebaseMessagingService\"",
            "android:name=\"$targetService\"",
        )
        xml = xml.replace(
            "com.bon24.app.MyFirebaseMessagingService",
            targetService,
        )
        xml = xml.replace(
            "com.flyjingfish.ab_lib.MyFirebaseMessagingService",
            targetService,
        )

        xml = ensureUnityHardwareAcceleratedTrue(xml)
        xml = ensureApplicationUsesCleartextTrafficTrue(xml)

        val out = outputManifest.get().asFile
        // The parent directory is created first because writeText does not create missing
        // directories.
        out.parentFile.mkdirs()
        out.writeText(xml)
    }

    private fun ensureUnityHardwareAcceleratedTrue(xml: String): String {
        // 仅处理 UnityPlayerActivity 的 <activity ...> 起始标签，不会改到 intent-filter 内部
        val unityActivityStartTag = Regex(
            """<activity\b([^>]*\bandroid:name\s*=\s*"com\.unity3d\.player\.UnityPlayerActivity"[^>]*?)(/?)>""",
            setOf(RegexOption.DOT_MATCHES_ALL),
        )

        val hardwareAttr = Regex("""\bandroid:hardwareAccelerated\s*=\s*"[^"]*"""")

        // An existing hardwareAccelerated value is replaced; otherwise the attribute is appended
        // before ">", and a self-closing tag keeps its "/>" after it.
        return xml.replace(unityActivityStartTag) { matchResult ->
            val attrs = matchResult.groupValues[1]
            val updatedAttrs = if (hardwareAttr.containsMatchIn(attrs)) {
                attrs.replace(hardwareAttr, """android:hardwareAccelerated="true"""")
            } else {
                "$attrs android:hardwareAccelerated=\"true\""
            }
            "<activity$updatedAttrs${matchResult.groupValues[2]}>"
        }
    }

    private fun ensureApplicationUsesCleartextTrafficTrue(xml: String): String {
        val attr = Regex("""android:usesCleartextTraffic\s*=\s*"[^"]*"""")
        // If the attribute appears anywhere in the file, each occurrence is set to "true".
        // Otherwise it is inserted after only the first "<application" text.
        if (attr.containsMatchIn(xml)) {
            return xml.replace(attr, """android:usesCleartextTraffic="true"""")
        }

        return xml.replaceFirst(
            "<application",
            "<application android:usesCleartextTraffic=\"true\"",
        )
    }
}
