/*
 * Given a reactive match for a document-based config, runs RecentLinkSuspendAction on it through
 * withMatch and returns true only when the result is WithMatchResult.Success.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.kernel.rete.Match
import fleet.kernel.rete.WithMatchResult
import fleet.kernel.rete.withMatch

internal class MatchRecentSuspendAction(
  private val recent: RecentRunConfigEntity,
) : suspend (Match<DocumentBasedRunConfigEntity>) -> Boolean {
  override suspend fun invoke(match: Match<DocumentBasedRunConfigEntity>): Boolean {
    return match.withMatch(RecentLinkSuspendAction(recent)) is WithMatchResult.Success
  }
}
