/*
 * Merges every input jar and class directory into one output jar, dropping the .class files that
 * lie under one package path. Jar entries are copied first and directory files second, each with a
 * path relative to its root and forward slashes, so where a jar and a directory hold the same
 * name, the jar's copy is kept. Resources under that package, such as non-class files, are kept;
 * only names ending in .class are removed.
 */
package com.flyjingfish.ab_plugin

import java.io.InputStream
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

abstract class DeletePackageClassesTask : DefaultTask() {

    @get:InputFiles
    abstract val allJars: ListProperty<RegularFile>

    @get:InputFiles
    abstract val allDirectories: ListProperty<Directory>

    @get:OutputFile
    abstract val outputJar: RegularFileProperty

    /**
     * Slash-separated package path, as the tests expect "com/flyjingfish/ab_lib"; a trailing slash
     * is optional because it is trimmed before use.
     */
    @get:Input
    abstract val deletePackageInternal: Property<String>

    @TaskAction
    fun deletePackageClasses() {
        // The trailing "/" keeps a sibling package such as "com/flyjingfish/ab_libx" from matching.
        val prefix = deletePackageInternal.get().trimEnd('/') + "/"
        // Every dependency jar has META-INF/MANIFEST.MF, and a jar cannot hold one name twice, so
        // only the first entry of each name is written.
        val written = HashSet<String>()

        val out = outputJar.get().asFile
        out.parentFile.mkdirs()
        JarOutputStream(out.outputStream().buffered()).use { jar ->
            fun write(name: String, content: InputStream) {
                // `&&` binds tighter than `||`: "com/flyjingfish/ab_lib/sub/Bar.class" matches the
                // prefix and suffix and returns before `written.add` runs, while any other name is
                // written only if it was not seen before.
                if (name.startsWith(prefix) && name.endsWith(".class") || !written.add(name)) return
                jar.putNextEntry(JarEntry(name))
                content.copyTo(jar)
                jar.closeEntry()
            }

            // Directory entries are skipped because the jar gets only file entries, with their
            // parent paths implied by the names.
            allJars.get().forEach { input ->
                JarFile(input.asFile).use { file ->
                    file.entries().asSequence().filterNot { it.isDirectory }.forEach { entry ->
                        file.getInputStream(entry).use { write(entry.name, it) }
                    }
                }
            }
            allDirectories.get().forEach { input ->
                val root = input.asFile
                // `invariantSeparatorsPath` turns "com\example\A.class" into "com/example/A.class"
                // on Windows, so the prefix test and deduplication match jar entry names.
                root.walk().filter { it.isFile }.forEach { file ->
                    file.inputStream().use { write(file.relativeTo(root).invariantSeparatorsPath, it) }
                }
            }
        }
    }
}
