/*
 * Holds one process-wide flag that any code can read and set.
 */
package helpers

object SingletonServiceManager {
    var isMyServiceRunning = false
}
