/*
 * Property reference to ConfigurationComposition.runConfiguration. IsUnownedTaskConfig casts it to
 * KProperty1 and uses it as the attribute key for lookupOne.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.RunConfigEntity
import fleet.common.run.impl.ConfigurationComposition
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object RunConfigurationProperty : MutablePropertyReference1Impl(ConfigurationComposition::class.java, "runConfiguration", "getRunConfiguration()Lfleet/common/run/api/RunConfigEntity;", 0) {
      /**
       * Both get and set cast the receiver to ConfigurationComposition, so any other receiver
       * throws ClassCastException.
       */
      public override fun get(receiver: Any?): RunConfigEntity? {
        return (receiver as ConfigurationComposition).runConfiguration
      }

      public override fun set(receiver: Any?, value: Any?) {
        (receiver as ConfigurationComposition).runConfiguration = value as RunConfigEntity?
      }
    }
