// Part of the host stand-in: a build of the backend, as its run tool window shows it.
package fleet.common.run.impl.build

import fleet.api.BuildProgressId
import fleet.api.BuildResult
import fleet.api.FileAddress
import fleet.common.run.api.output.EntityWithOutput

interface BuildProgressEntity : EntityWithOutput {
  var id: BuildProgressId
  var configFileAddress: FileAddress
  var title: String
  var buildResult: BuildResult?
  var lastReceivedEventId: Long?
}
