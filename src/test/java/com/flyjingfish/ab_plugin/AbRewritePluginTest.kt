/*
 * Drives the plugin through a shared `AndroidModule` to check four things: the packages its tasks
 * are set up with, the manifest rewrite, the stripping of ab_lib classes and the bytecode
 * instrumentation. The lazily built `app` module is evaluated once and reused by several tests, so
 * they call actions directly on its same Debug task instances and write into its build paths. ASM
 * helpers build minimal classes and collect every type name a class refers to, so results can be
 * compared as plain sets.
 */
package com.flyjingfish.ab_plugin

import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.Type
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper
import org.w3c.dom.Element

class AbRewritePluginTest {
    companion object {
        private val app by lazy { AndroidModule("application", "com.example.app") }
        private const val ANDROID = "http://schemas.android.com/apk/res/android"
    }

    /**
     * For each of Debug and Release, in that order, this asserts that the strip task always
     * targets "com/flyjingfish/ab_lib" whatever the module, then returns the manifest task's
     * target package.
     */
    private fun targetPackages(module: AndroidModule) = listOf("Debug", "Release").map { variant ->
        assertEquals("com/flyjingfish/ab_lib",
            module.task<DeletePackageClassesTask>("abRewriteStripAbLibClasses$variant").deletePackageInternal.get())
        module.task<RewriteManifestTask>("abRewriteManifestServiceName$variant").targetPackageName.get()
    }

    @Test
    fun applyRegistersTasksWithTheModulePackage() {
        assertEquals(listOf("com.example.app", "com.example.app"), targetPackages(app))
        assertEquals(listOf("com.example.lib", "com.example.lib"),
            targetPackages(AndroidModule("library", "com.example.lib")))
        // A forced package name replaces the namespace in both variants.
        assertEquals(listOf("com.forced", "com.forced"),
            targetPackages(AndroidModule("application", "com.example.app", "com.forced")))
        // A blank forced name, here a single space, falls back to the namespace.
        assertEquals(listOf("com.example.app", "com.example.app"),
            targetPackages(AndroidModule("application", "com.example.app", " ")))
    }

    /**
     * Writes the XML to the task's input manifest path, creating its directory, runs the action
     * and parses the output namespace-aware so `getAttributeNS` with the Android URI can find
     * attributes.
     */
    private fun rewriteManifest(xml: String): Element {
        val task = app.task<RewriteManifestTask>("abRewriteManifestServiceNameDebug")
        task.inputManifest.get().asFile.apply { parentFile.mkdirs() }.writeText(xml)
        task.rewriteManifest()
        return DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(task.outputManifest.get().asFile).documentElement
    }

    /**
     * One entry per element with this tag, in document order, holding its android-namespaced
     * attribute value.
     */
    private fun Element.attributes(tag: String, name: String) = getElementsByTagName(tag).let { nodes ->
        (0 until nodes.length).map { (nodes.item(it) as Element).getAttributeNS(ANDROID, name) }
    }

    @Test
    fun manifestRenamesServiceAndForcesAttributes() {
        val absent = rewriteManifest("""
            <manifest xmlns:android="$ANDROID">
                <application android:label="app">
                    <service android:name=".MyFirebaseMessagingService" />
                    <service android:name="com.bon24.app.MyFirebaseMessagingService" />
                    <service android:name="com.flyjingfish.ab_lib.MyFirebaseMessagingService" />
                    <activity android:name="com.unity3d.player.UnityPlayerActivity">
                        <intent-filter><action android:name="android.intent.action.MAIN" /></intent-filter>
                    </activity>
                    <activity android:name="com.unity3d.player.UnityPlayerActivity" android:exported="true" />
                </application>
            </manifest>""")
        // The relative ".MyFirebaseMessagingService", the other package's service and the ab_lib
        // service all end up with the module's package "com.example.app".
        assertEquals(List(3) { "com.example.app.MyFirebaseMessagingService" }, absent.attributes("service", "name"))
        // Both Unity activities get hardwareAccelerated="true": one has an intent filter and the
        // other only an exported flag.
        assertEquals(listOf("true", "true"), absent.attributes("activity", "hardwareAccelerated"))
        assertEquals(listOf("true"), absent.attributes("application", "usesCleartextTraffic"))

        val present = rewriteManifest("""
            <manifest xmlns:android="$ANDROID">
                <application android:usesCleartextTraffic="false">
                    <activity android:name="com.unity3d.player.UnityPlayerActivity" android:hardwareAccelerated="false" />
                </application>
            </manifest>""")
        // Existing "false" values are overwritten with "true", not left in place.
        assertEquals(listOf("true"), present.attributes("activity", "hardwareAccelerated"))
        assertEquals(listOf("true"), present.attributes("application", "usesCleartextTraffic"))
    }

    @Test
    fun stripDropsAbLibClassesFromJarsAndDirectories() {
        val dir = createTempDirectory("strip").toFile()
        val jar = File(dir, "dep.jar")
        // Each entry's content is its own name as bytes.
        JarOutputStream(jar.outputStream()).use { out ->
            listOf("META-INF/MANIFEST.MF", "com/flyjingfish/ab_lib/Foo.class", "com/example/A.class").forEach {
                out.putNextEntry(JarEntry(it))
                out.write(it.toByteArray())
            }
        }
        val classes = File(dir, "classes")
        // The directory repeats the jar's META-INF/MANIFEST.MF and adds a class in the sibling
        // package ab_libx.
        listOf("META-INF/MANIFEST.MF", "com/flyjingfish/ab_lib/sub/Bar.class", "com/flyjingfish/ab_libx/Baz.class")
            .forEach { File(classes, it).apply { parentFile.mkdirs() }.writeText(it) }

        val task = app.task<DeletePackageClassesTask>("abRewriteStripAbLibClassesDebug")
        task.allJars.set(listOf(app.project.layout.projectDirectory.file(jar.path)))
        task.allDirectories.set(listOf(app.project.layout.projectDirectory.dir(classes.path)))
        task.deletePackageClasses()

        val names = JarFile(task.outputJar.get().asFile).use { out -> out.entries().toList().map { it.name } }
        // Foo and Bar are dropped, the manifest appears once and Baz survives, because
        // "com/flyjingfish/ab_libx/" does not start with "com/flyjingfish/ab_lib/".
        assertEquals(listOf("META-INF/MANIFEST.MF", "com/example/A.class", "com/flyjingfish/ab_libx/Baz.class"),
            names.sorted())
    }

    /**
     * Builds a public Java 8 class whose only method is a no-arg constructor that calls the
     * superclass constructor, runs `code`, then returns; COMPUTE_MAXS recomputes the zero maxs.
     */
    private fun newClass(name: String, superName: String = "java/lang/Object", code: MethodVisitor.() -> Unit = {}) =
        ClassWriter(ClassWriter.COMPUTE_MAXS).apply {
            visit(V1_8, ACC_PUBLIC, name, null, superName, null)
            visitMethod(ACC_PUBLIC, "<init>", "()V", null, null).apply {
                visitCode()
                visitVarInsn(ALOAD, 0)
                visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V", false)
                code()
                visitInsn(RETURN)
                visitMaxs(0, 0)
            }
            visitEnd()
        }.toByteArray()

    /** The class's own name, its superclass and every type it refers to. */
    private fun typeNames(bytes: ByteArray): Set<String> = mutableSetOf<String>().also { names ->
        ClassReader(bytes).accept(ClassRemapper(ClassWriter(0), object : Remapper() {
            // Each internal name the remapper meets is recorded and returned unchanged, and the
            // set keeps each name once.
            override fun map(internalName: String) = internalName.also { names += it }
        }), 0)
    }

    @Test
    fun bytecodeMovesReferencesAndSwapsUnitySuperclass() {
        val user = app.instrument("debug", newClass("com/example/User") {
            visitFieldInsn(GETSTATIC, "com/flyjingfish/ab_lib/R\$string", "app_name", "I")
            visitLdcInsn(Type.getObjectType("com/flyjingfish/ab_lib/BuildConfig"))
            visitMethodInsn(INVOKESTATIC, "com/bon24/app/MyFirebaseMessagingService", "start", "()V", false)
        })
        // All three references now point into com/example/app, and no ab_lib or bon24 name is
        // left.
        assertEquals(
            setOf("com/example/User", "java/lang/Object", "com/example/app/R\$string", "com/example/app/BuildConfig",
                "com/example/app/MyFirebaseMessagingService"),
            typeNames(user))

        val unity = app.instrument("debug", newClass("com/unity3d/player/UnityPlayerActivity", "android/app/Activity"))
        // android/app/Activity is absent from the set, so the constructor's INVOKESPECIAL target
        // was changed along with the superclass.
        assertEquals(setOf("com/unity3d/player/UnityPlayerActivity", "androidx/fragment/app/FragmentActivity"),
            typeNames(unity))
        assertEquals("androidx/fragment/app/FragmentActivity", ClassReader(unity).superName)

        val rString = app.instrument("debug", newClass("com/flyjingfish/ab_lib/R\$string"))
        // A class that itself lives in ab_lib keeps its own name; only the class name is checked
        // here.
        assertEquals("com/flyjingfish/ab_lib/R\$string", ClassReader(rString).className)
    }
}
