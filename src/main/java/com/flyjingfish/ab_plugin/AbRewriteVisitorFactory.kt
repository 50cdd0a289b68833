/*
 * Rewrites compiled classes during the Android build's ASM instrumentation step. Every class is
 * accepted. For all classes except the old R class, its nested classes and the old BuildConfig,
 * references to the old R, BuildConfig and messaging-service class names are remapped into the
 * target package taken from the parameters. UnityPlayerActivity also gets its superclass and its
 * constructor's super call switched from Activity to FragmentActivity. That visitor sits in front
 * of the remapper, so its changed names then pass through remapping before reaching the next
 * visitor.
 */
package com.flyjingfish.ab_plugin

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper

abstract class AbRewriteVisitorFactory : AsmClassVisitorFactory<AbRewriteParams> {

    /**
     * No class is filtered out here; which rewrites apply is decided by class name in
     * createClassVisitor.
     */
    override fun isInstrumentable(classData: ClassData): Boolean {
        return true
    }

    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor,
    ): ClassVisitor {
        val targetPkg = parameters.get().targetPackageName.get()
        // A target package such as "com.example.app" becomes "com/example/app", so the new R name
        // is "com/example/app/R".
        val targetPkgInternal = targetPkg.replace('.', '/')

        val className = classContext.currentClassData.className
        // The old R class, its nested classes and the old BuildConfig are handed straight to the
        // next visitor, so their own names and references are left unchanged.
        val shouldRemapClassRef = !isOldGeneratedClass(className)

        val base = if (shouldRemapClassRef) {
            ClassRemapper(
                nextClassVisitor,
                PrefixReplaceRemapper(
                    oldRPrefix = OLD_R_INTERNAL,
                    newRPrefix = "$targetPkgInternal/R",
                    oldBuildConfig = OLD_BUILD_CONFIG_INTERNAL,
                    newBuildConfig = "$targetPkgInternal/BuildConfig",
                    oldService = OLD_SERVICE_INTERNAL,
                    newService = "$targetPkgInternal/MyFirebaseMessagingService"
                )
            )
        } else {
            nextClassVisitor
        }

        // 将 `com.unity3d.player.UnityPlayerActivity` 继承的 `Activity` 改为 `FragmentActivity`
        return if (
            className == UNITY_ACTIVITY_DOT ||
            className == UNITY_ACTIVITY_INTERNAL
        ) {
            // This visitor wraps the remapper, so the superclass and constructor owner it
            // substitutes are still remapped afterwards.
            UnityPlayerActivitySuperVisitor(
                api = instrumentationContext.apiVersion.get(),
                delegate = base,
            )
        } else {
            base
        }
    }

    private fun isOldGeneratedClass(className: String): Boolean {
        // Both separator forms are accepted by normalising to dots; for example
        // "com/flyjingfish/ab_lib/R$string" becomes "com.flyjingfish.ab_lib.R$string", which
        // matches the nested-class prefix check.
        val dotName = className.replace('/', '.')
        return dotName == OLD_R_DOT || dotName.startsWith("$OLD_R_DOT$") || dotName == OLD_BUILD_CONFIG_DOT
    }

    private class PrefixReplaceRemapper(
        private val oldRPrefix: String,
        private val newRPrefix: String,
        private val oldBuildConfig: String,
        private val newBuildConfig: String,
        private val oldService: String,
        private val newService: String,
    ) : Remapper() {
        /**
         * ClassRemapper calls this for each internal class name it meets. BuildConfig and the
         * service match only exactly, while R also covers its nested classes.
         */
        override fun map(internalName: String?): String? {
            if (internalName == null) return null
            if (internalName == oldBuildConfig) return newBuildConfig
            if (internalName == oldService) return newService

            return when {
                internalName == oldRPrefix -> newRPrefix
                // The kept suffix includes the "$": with target "com/example/app",
                // "com/flyjingfish/ab_lib/R$layout" becomes "com/example/app/R$layout". A name
                // that merely starts with the R prefix, such as ".../Rx", is unchanged because the
                // "$" is required.
                internalName.startsWith("$oldRPrefix$") -> newRPrefix + internalName.removePrefix(oldRPrefix)
                else -> internalName
            }
        }
    }

    companion object {
        private const val UNITY_ACTIVITY_DOT = "com.unity3d.player.UnityPlayerActivity"
        private const val UNITY_ACTIVITY_INTERNAL = "com/unity3d/player/UnityPlayerActivity"
        private const val ACTIVITY_INTERNAL = "android/app/Activity"
        private const val FRAGMENT_ACTIVITY_INTERNAL = "androidx/fragment/app/FragmentActivity"

        private const val OLD_R_INTERNAL = "com/flyjingfish/ab_lib/R"
        private const val OLD_BUILD_CONFIG_INTERNAL = "com/flyjingfish/ab_lib/BuildConfig"
        private const val OLD_SERVICE_INTERNAL = "com/bon24/app/MyFirebaseMessagingService"

        private const val OLD_R_DOT = "com.flyjingfish.ab_lib.R"
        private const val OLD_BUILD_CONFIG_DOT = "com.flyjingfish.ab_lib.BuildConfig"
    }

    private class UnityPlayerActivitySuperVisitor(
        api: Int,
        delegate: ClassVisitor,
    ) : ClassVisitor(api, delegate) {
        override fun visit(
            version: Int,
            access: Int,
            name: String?,
            signature: String?,
            superName: String?,
            interfaces: Array<out String>?,
        ) {
            // Only the class named UnityPlayerActivity gets FragmentActivity as its superclass;
            // any other name keeps its original superclass.
            val newSuper = if (name == UNITY_ACTIVITY_INTERNAL) FRAGMENT_ACTIVITY_INTERNAL else superName
            super.visit(version, access, name, signature, newSuper, interfaces)
        }

        override fun visitMethod(
            access: Int,
            name: String?,
            descriptor: String?,
            signature: String?,
            exceptions: Array<out String>?,
        ): MethodVisitor {
            val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
            // Only constructors are wrapped, because the super constructor call that must follow
            // the new superclass is made there.
            if (name != "<init>") return mv
            return object : MethodVisitor(api, mv) {
                override fun visitMethodInsn(
                    opcode: Int,
                    owner: String?,
                    name: String?,
                    descriptor: String?,
                    isInterface: Boolean,
                ) {
                    // Every INVOKESPECIAL of Activity.<init> inside a constructor is redirected to
                    // FragmentActivity with the same descriptor. This keeps the super call
                    // consistent with the rewritten superclass, and FragmentActivity needs a
                    // constructor with that descriptor.
                    if (
                        opcode == Opcodes.INVOKESPECIAL &&
                        owner == ACTIVITY_INTERNAL &&
                        name == "<init>"
                    ) {
                        super.visitMethodInsn(
                            opcode,
                            FRAGMENT_ACTIVITY_INTERNAL,
                            name,
                            descriptor,
                            isInterface,
                        )
                    } else {
                        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                    }
                }
            }
        }
    }
}
