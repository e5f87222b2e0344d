/*
 * Exercises DownloadRunTask runs against zip archives written locally and served through file:
 * URIs. The companion points the system property run.download.cache at a temp dir before all tests
 * and restores it afterwards, so every test shares one cache. The zip helper writes an archive and
 * returns its task, runTask wraps that task in a RunTask, and progressGone checks that progress
 * output is cleaned up. The tests cover a successful unpack, a missing archive, and how
 * constructDownloadDependencies skips dependencies that are already unpacked.
 */
package fleet.workspace.run

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.output.getProgressOutputEntity
import fleet.kernel.waitFor
import fleet.protocol.run.DownloadRunTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.download.constructDownloadDependencies
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class DownloadTest {
  companion object {
    /**
     * Holds both the archives and the cache directory; it is deleted in restoreCache.
     */
    private val dir: Path = Files.createTempDirectory("download-test")
    /**
     * The property's value before the tests, or null if it was unset.
     */
    private var cache: String? = null

    @JvmStatic @BeforeAll
    fun setCache() { cache = System.setProperty("run.download.cache", dir.resolve("cache").toString()) }

    @JvmStatic @AfterAll
    fun restoreCache() {
      // Restores the earlier value, or removes the property if there was none.
      cache?.let { System.setProperty("run.download.cache", it) } ?: System.clearProperty("run.download.cache")
      dir.toFile().deleteRecursively()
    }
  }

  /** A zip in the temp dir holding bin/tool, served by a file: URI. */
  private fun zip(name: String) = DownloadRunTask("dl-$name", dir.resolve("$name.zip").toUri().toString(), "1.0", unzip = true,
                                                  executablePaths = listOf("bin/tool")).also { task ->
    ZipOutputStream(Files.newOutputStream(dir.resolve("$name.zip"))).use { it.putNextEntry(ZipEntry("bin/tool")); it.write("x".toByteArray()) }
  }

  /**
   * The DownloadRunTask is serialized to JSON as the task payload, under its own TYPE, located at
   * TestHost.tmp.
   */
  private fun runTask(task: DownloadRunTask) =
    RunTask("download ${task.name}", DownloadRunTask.TYPE, TestHost.tmp, Json.encodeToJsonElement(DownloadRunTask.serializer(), task))

  /**
   * Waits up to 10 s for the node's progress output entity to be removed after the run ends.
   */
  private suspend fun progressGone(node: RunNodeEntity) = withTimeout(10_000) { waitFor { node.getProgressOutputEntity() == null } }

  @Test
  fun `a zip download unpacks beside the archive, marks executables, writes the version and ends SUCCEED`() = runBlocking {
    val node = TestHost.finished(TestHost.run(runTask(zip("ok"))))
    assertEquals(RunNodeStatus.SUCCEED, node.status)
    // Path.endsWith matches whole name elements, so this finds the directory named ok, not a file
    // like ok.zip.
    val cached = Files.walk(dir.resolve("cache")).use { paths -> paths.filter { it.endsWith("ok") }.findFirst().get() }
    assertTrue(Files.isExecutable(cached.resolve("bin/tool")))
    // The version file sits beside the unpacked directory, not inside it.
    assertEquals("1.0", Files.readString(cached.resolveSibling("dependency.version")))
    // The archive is removed once it has been unpacked.
    assertFalse(Files.exists(cached.resolveSibling("ok.zip")))
    progressGone(node)
  }

  @Test
  fun `a missing file ends FAILED with the dependency's name on the output`() = runBlocking {
    // The archive at this path is never written, so the download has nothing to fetch.
    val node = TestHost.finished(TestHost.run(runTask(DownloadRunTask("lost-lib", dir.resolve("lost.zip").toUri().toString(), "1.0"))))
    assertEquals(RunNodeStatus.FAILED, node.status)
    // The failure message is looked for within the first three output lines.
    assertTrue("Download of dependency 'lost-lib' failed." in TestHost.lines(TestHost.attach(node), 3))
    progressGone(node)
  }

  @Test
  fun `constructDownloadDependencies asks for what is not yet unpacked and lists every path`() = runBlocking {
    val task = zip("dep")
    // Before the run, the dependency is not unpacked, so one download run is requested.
    val before = constructDownloadDependencies(TestHost.tmp, arrayOf(task))
    assertEquals(listOf("Download dl-dep"), before.runs.map { it.title })
    assertEquals(RunNodeStatus.SUCCEED, TestHost.finished(TestHost.run(before.runs.single())).status)
    // After a successful run, nothing is requested, but the listed paths are unchanged.
    val after = constructDownloadDependencies(TestHost.tmp, arrayOf(task))
    assertEquals(emptyList<RunTask>(), after.runs)
    assertEquals(before.deps, after.deps)
    // String.endsWith is used here, on the path string returned for the dependency.
    assertTrue(Files.isDirectory(Path.of(after.deps.single())) && after.deps.single().endsWith("/dep"))
  }
}
