/*
 * Process-wide flags, one for each gathering step, all starting false.
 */
package state

object GathererState {
    var isGatheringCategories = false
    var isGatheringUsageStats = false
    var isLoadingUnlockEntries = false
}
