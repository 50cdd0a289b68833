/*
 * Sets up a per-variant pipeline for an Android module: class bytecode rewriting through
 * AbRewriteVisitorFactory, a task that deletes classes under com/flyjingfish/ab_lib from the
 * variant's classes, and a task that rewrites the merged manifest. The visitor factory and the
 * manifest task get the same package name. That name comes from the abRewrite extension, or is
 * read by reflection from the android extension. If neither gives a name, variant configuration
 * fails with a GradleException.
 */
package com.flyjingfish.ab_plugin

import com.android.build.api.artifact.ScopedArtifact
import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.LibraryVariant
import com.android.build.api.variant.ScopedArtifacts
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project

class AbRewritePlugin : Plugin<Project> {
    override fun apply(target: Project) {
        val extension = target.extensions.create("abRewrite", AbRewriteExtension::class.java)
        // withPlugin may fire for both the application and library plugins, so this flag keeps the
        // transforms from being registered twice.
        var registered = false
        val registerAction = {
            if (!registered) {
                registered = true
                registerBytecodeTransform(target, extension)
            }
        }

        // withPlugin runs the action now if the plugin is already applied, or later when it is
        // applied, so plugin order in the build script does not matter.
        target.pluginManager.withPlugin("com.android.application") { registerAction() }
        target.pluginManager.withPlugin("com.android.library") { registerAction() }
    }

    private fun registerBytecodeTransform(project: Project, extension: AbRewriteExtension) {
        val androidComponents = project.extensions.findByType(AndroidComponentsExtension::class.java)
            ?: throw GradleException("未找到 AndroidComponentsExtension，当前 module 不是 Android 模块。")

        // The package name is resolved per variant inside this callback, after the build script
        // has configured abRewrite, so a forcedPackageName set there is seen; a blank value falls
        // back to detection.
        androidComponents.onVariants { variant ->
            val packageName = extension.forcedPackageName?.takeIf { it.isNotBlank() }
                ?: detectAndroidPackageName(project)
                ?: throw GradleException("无法识别 module 包名，请在 abRewrite { forcedPackageName = \"com.xxx\" } 中显式配置。")

            // 1) 字节码改写
            // AGP refuses to instrument a library's dependencies, so a library rewrites its own
            // classes only.
            variant.instrumentation.transformClassesWith(
                AbRewriteVisitorFactory::class.java,
                if (variant is LibraryVariant) InstrumentationScope.PROJECT else InstrumentationScope.ALL
            ) { params ->
                params.targetPackageName.set(packageName)
            }
            // Frames are recomputed only for methods that the visitors changed, not for every
            // class.
            variant.instrumentation.setAsmFramesComputationMode(
                FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS
            )

            // Upper-cases only the first character, e.g. "debug" becomes "Debug", giving task
            // names such as abRewriteStripAbLibClassesDebug.
            val cap = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

            // 2) 删除 com/flyjingfish/ab_lib 包下的类
            val stripTask = project.tasks.register(
                "abRewriteStripAbLibClasses$cap",
                DeletePackageClassesTask::class.java
            ) {
                it.deletePackageInternal.set("com/flyjingfish/ab_lib")
            }
            // The transform in ALL scope hands the task every jar and directory of the variant's
            // classes and takes its single output jar as the new CLASSES artifact.
            variant.artifacts.forScope(ScopedArtifacts.Scope.ALL)
                .use(stripTask)
                .toTransform(
                    ScopedArtifact.CLASSES,
                    DeletePackageClassesTask::allJars,
                    DeletePackageClassesTask::allDirectories,
                    DeletePackageClassesTask::outputJar
                )

            // 3) 将 AndroidManifest 里的 ab-lib 服务名改写到当前模块
            val manifestTask = project.tasks.register(
                "abRewriteManifestServiceName$cap",
                RewriteManifestTask::class.java
            ) {
                it.targetPackageName.set(packageName)
            }
            // The merged manifest is the task's input, and its output replaces MERGED_MANIFEST, so
            // later consumers read the rewritten file.
            variant.artifacts.use(manifestTask)
                .wiredWithFiles(
                    RewriteManifestTask::inputManifest,
                    RewriteManifestTask::outputManifest
                )
                .toTransform(SingleArtifact.MERGED_MANIFEST)
        }
    }

    /**
     * Looks up getters by name through reflection, so it does not depend on the concrete type of
     * the android extension. It returns the namespace first, then defaultConfig.applicationId, or
     * null if neither is non-blank.
     */
    private fun detectAndroidPackageName(project: Project): String? {
        val androidExt = project.extensions.findByName("android") ?: return null

        // runCatching turns any reflective failure, such as a missing method or an invocation
        // error, into null, so the lookup falls through to the next source.
        val namespace = runCatching {
            val getNamespace = androidExt.javaClass.methods.firstOrNull {
                it.name == "getNamespace" && it.parameterCount == 0
            }
            getNamespace?.invoke(androidExt) as? String
        }.getOrNull()?.takeIf { it.isNotBlank() }
        if (!namespace.isNullOrBlank()) return namespace

        val appId = runCatching {
            val getDefaultConfig = androidExt.javaClass.methods.firstOrNull {
                it.name == "getDefaultConfig" && it.parameterCount == 0
            }
            val defaultConfig = getDefaultConfig?.invoke(androidExt)
            val getApplicationId = defaultConfig?.javaClass?.methods?.firstOrNull {
                it.name == "getApplicationId" && it.parameterCount == 0
            }
            getApplicationId?.invoke(defaultConfig) as? String
        }.getOrNull()?.takeIf { it.isNotBlank() }
        return appId
    }
}
