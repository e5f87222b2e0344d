/*
 * Tests the list of recent run configs and its links to configs that get deleted and made again.
 * newest reads the recents from newest to oldest as the configs they link to. The tests cap the
 * list with recentConfigurationsSize, rerun configs, and drop and restore provided tasks by
 * changing the collector's flow, then check which config each RecentRunConfigEntity links to. A
 * further test checks that a .fleet/run.json document gets exactly one RunConfigDocumentEntity.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookup
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.document.DocumentEntity
import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.api.withLocation
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.common.run.impl.RecentRunConfigLinkEntity
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.common.run.impl.getLink
import fleet.common.run.impl.getRecentLink
import fleet.common.run.impl.recentConfigurationsSize
import fleet.common.settings.setSetting
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.workspace.topology.workspaceHostId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RecentConfigsTest {
  /**
   * Recents with a higher order come first; a recent with no link maps to null.
   */
  private fun newest() = RecentRunConfigEntity.all().sortedByDescending { it.order }.map { it.getLink()?.config }

  @Test
  fun `only the newest recents stay, a rerun comes first, and a provided config made again, dropped and made again gets its recent back`() = runBlocking {
    val tasks = MutableStateFlow(listOf(task("r1"), task("r2"), task("r3")))
    val root = collector("rc-root", tasks)
    // Caps the list at two recents; reset to null in the finally block.
    setSetting(recentConfigurationsSize, 2)
    try {
      withTimeout(20_000) {
        waitFor { configs(root).size == 3 }
        val (c1, c2, c3) = listOf("r1", "r2", "r3").map { name -> configs(root).single { it.name == name } }
        suspend fun run(name: String) = TestHost.finished(runConfig(configs(root).single { it.name == name },
                                                                  TestHost.commandLine(name, "echo", name).withLocation(root)))
        // Three runs with a cap of two keep c3 and c2 and drop c1.
        listOf("r1", "r2", "r3").forEach { run(it) }
        assertEquals(listOf(c3, c2), newest())
        // Rerunning r1 brings it to the front and pushes c2 out, leaving c1 then c3.
        run("r1")
        assertEquals(listOf(c1, c3), newest())

        // This recent is followed through the deletions and recreations below.
        val recent = c1.getRecentLink()!!.recent
        tasks.value = listOf(task("r2"), task("r3"))
        // Removing r1 from the flow deletes its provided config.
        waitFor { !c1.exists() }
        tasks.value = listOf(task("r1"), task("r2"), task("r3"))
        val again = waitForNotNull { configs(root).singleOrNull { it.name == "r1" } }
        // The recreated r1 gets back the same recent, and the link works in both directions.
        waitFor { again.getRecentLink()?.recent == recent && recent.getLink()?.config == again }
        assertEquals(listOf(again, c3), newest())

        tasks.value = listOf(task("r2"), task("r3"))
        // Once r1 is dropped again, the recent is linked to some config other than again.
        waitFor { recent.getLink()?.config.let { it != null && it != again } }
        // The config it now links to still exists.
        assertTrue(recent.getLink()!!.config.exists())
        tasks.value = listOf(task("r1"), task("r2"), task("r3"))
        val third = waitForNotNull { configs(root).singleOrNull { it.name == "r1" && it != again } }
        // When r1 is made a third time, the recent links back to it, and to nothing else.
        waitFor { lookup(RecentRunConfigLinkEntity::recent, recent).any { it.config == third } }
        assertEquals(listOf(third), lookup(RecentRunConfigLinkEntity::recent, recent).map { it.config })
      }
    }
    finally {
      setSetting(recentConfigurationsSize, null)
    }
  }

  @Test
  fun `a task config's recent outlives its config and links to the one made again`() = runBlocking {
    // This root provides no tasks, so the only config here is made by hand.
    val root = collector("rc-task", MutableStateFlow(emptyList()))
    val runTask = TestHost.commandLine("rc-task", "echo", "task").withLocation(root)
    // Each call makes a new RunTaskConfigEntity with the same runTask and root.
    suspend fun config() = change { new(RunTaskConfigEntity::class) { this.runTask = runTask; sharedProjectRootEntity = root } }
    val first = config()
    // Running the config creates its recent.
    TestHost.finished(runConfig(first, runTask))
    val recent = first.getRecentLink()!!.recent
    change { delete(first) }
    withTimeout(10_000) {
      // Once its config is deleted, the recent links to some other existing config.
      waitFor { recent.getLink()?.config.let { it != null && it != first } }
      val again = config()
      // A new config with the same task takes over the recent.
      waitFor { recent.getLink()?.config == again }
    }
  }

  @Test
  fun `a run json document gets exactly one run config document entity`() = runBlocking {
    TestHost.pluginScope
    // The attribute is looked up by name and set directly on the documents.
    val fileAddress = Attribute<FileAddress>("fileAddress")
    fun document(path: String) = FileAddress(workspaceHostId, ProtocolPath(path))
    val (runJson, other) = change {
      // Only the first path is a run.json; the second is a control that should get nothing.
      listOf("/rc/.fleet/run.json", "/rc/.fleet/other.json").map { path ->
        newShared(DocumentEntity::class) {}.also { set(it, fileAddress, document(path)) }
      }
    }
    withTimeout(10_000) { waitForNotNull { lookup(RunConfigDocumentEntity::document, runJson).singleOrNull() } }
    // Moving the document to another run.json path must not add a second entity.
    change { set(runJson, fileAddress, document("/rc2/.fleet/run.json")) }
    assertEquals(1, lookup(RunConfigDocumentEntity::document, runJson).size)
    assertEquals(0, lookup(RunConfigDocumentEntity::document, other).size)
  }
}
