// Part of the host stand-in: the users of a workspace.
package fleet.common.user

import fleet.kernel.SharedEntity

interface UserEntity : SharedEntity
