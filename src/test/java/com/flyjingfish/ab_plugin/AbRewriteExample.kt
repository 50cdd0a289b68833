// The host's stand-in, not product code: it does the part of Gradle and the Android Gradle Plugin
// that a real Android build does around this plugin, on one's own classes and merged manifest.
package com.flyjingfish.ab_plugin

import com.android.build.api.dsl.CommonExtension
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.android.build.gradle.internal.component.ComponentCreationConfig
import java.io.Closeable
import java.io.File
import kotlin.io.path.createTempDirectory
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.testfixtures.internal.ProjectBuilderImpl
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter

/** A module with the real AGP plugin of [kind] and this plugin applied by id, evaluated as Gradle does. */
class AndroidModule(kind: String, namespace: String, forcedPackageName: String? = null) {
    /**
     * Each module gets its own temporary project directory, so modules built in one JVM do not
     * share build output.
     */
    val project: Project = ProjectBuilder.builder().withProjectDir(createTempDirectory("module").toFile()).build()
    private val variants = mutableMapOf<String, Variant>()

    init {
        project.pluginManager.apply("com.android.$kind")
        project.pluginManager.apply("com.flyjingfish.ab_plugin")
        project.extensions.getByType(CommonExtension::class.java).also {
            it.namespace = namespace
            it.compileSdk = 34
        }
        project.extensions.getByType(AbRewriteExtension::class.java).forcedPackageName = forcedPackageName
        // This callback must be registered before evaluate(), which is when AGP creates the
        // variants and calls it.
        project.extensions.getByType(AndroidComponentsExtension::class.java).onVariants { variants[it.name] = it }
        (project as ProjectInternal).evaluate()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Task> task(name: String): T = project.tasks.getByName(name) as T

    /** The visitor factories that AGP created and configured from each variant's registrations. */
    private val factories by lazy {
        // This is lazy, so it only runs on the first instrument() call, after evaluation has
        // filled variants.
        variants.mapValues { (_, variant) ->
            (variant as ComponentCreationConfig).instrumentationCreationConfig!!.run {
                configureAndLockAsmClassesVisitors(project.objects)
                registeredProjectClassesVisitors
            }
        }
    }

    /** Runs a class through the variant's visitor factories, as AGP's instrumentation does. */
    fun instrument(variant: String, bytes: ByteArray): ByteArray {
        val reader = ClassReader(bytes)
        val classData = object : ClassData {
            // ClassData takes dotted names, while ASM gives internal names with "/".
            override val className = reader.className.replace('/', '.')
            // No annotations are reported, so a factory that selects classes by annotation matches
            // nothing here.
            override val classAnnotations = emptyList<String>()
            override val interfaces = reader.interfaces.map { it.replace('/', '.') }
            override val superClasses = listOfNotNull(reader.superName?.replace('/', '.'))
        }
        val context = object : ClassContext {
            override val currentClassData = classData
            // Only the current class is known; no other class's data can be looked up.
            override fun loadClassData(className: String): ClassData? = null
        }
        // COMPUTE_MAXS recomputes max stack and locals after the visitors change the code.
        val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
        // The fold wraps in registration order. For [A, B] the chain is B(A(writer)), so the last
        // registered factory sees each event first.
        val visitor = factories.getValue(variant).filter { it.isInstrumentable(classData) }
            .fold(writer as ClassVisitor) { next, factory -> factory.createClassVisitor(context, next) }
        reader.accept(visitor, 0)
        return writer.toByteArray()
    }
}

/** Arguments: application|library, namespace, classes directory, merged manifest, output directory[, forcedPackageName]. */
fun main(args: Array<String>) {
    // Destructuring needs at least five arguments, or it throws ArrayIndexOutOfBoundsException.
    val (kind, namespace, classes, manifest, out) = args
    val module = AndroidModule(kind, namespace, args.getOrNull(5))
    // Gradle would resolve a relative output against the project's directory, not the current one.
    val outDir = File(out).absoluteFile
    val instrumented = module.project.layout.buildDirectory.dir("instrumented").get()
    File(classes).walk().filter { it.isFile }.forEach { file ->
        val target = instrumented.file(file.relativeTo(File(classes)).path).asFile
        target.parentFile.mkdirs()
        // Only the "debug" variant is used. Files that are not classes are copied unchanged,
        // keeping their relative path.
        target.writeBytes(if (file.extension == "class") module.instrument("debug", file.readBytes()) else file.readBytes())
    }

    val strip = module.task<DeletePackageClassesTask>("abRewriteStripAbLibClassesDebug")
    // With no jars, the output holds only this module's instrumented classes.
    strip.allJars.set(emptyList())
    strip.allDirectories.set(listOf(instrumented))
    strip.outputJar.set(File(outDir, "classes.jar"))
    strip.deletePackageClasses()

    val rewrite = module.task<RewriteManifestTask>("abRewriteManifestServiceNameDebug")
    // The manifest goes to the path the task already reads from, so the input property is left as
    // configured.
    File(manifest).copyTo(rewrite.inputManifest.get().asFile, overwrite = true)
    rewrite.outputManifest.set(File(outDir, "AndroidManifest.xml"))
    rewrite.rewriteManifest()

    println("wrote ${strip.outputJar.get()} and ${rewrite.outputManifest.get()}")
    ProjectBuilderImpl.stop(module.project)
    (ProjectBuilderImpl.getGlobalServices() as Closeable).close()
}
