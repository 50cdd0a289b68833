/*
 * Carries the target package name into the bytecode visitor factory as a tracked input.
 */
package com.flyjingfish.ab_plugin

import com.android.build.api.instrumentation.InstrumentationParameters
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

abstract class AbRewriteParams : InstrumentationParameters {
    @get:Input
    abstract val targetPackageName: Property<String>
}
