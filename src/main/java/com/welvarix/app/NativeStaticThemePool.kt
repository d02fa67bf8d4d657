/*
 * Keeps at most one published decoded value, one in-flight decode and one pending retirement, and
 * each step first passes the owner slot's claim, usable, begin or finish checks. A caller claims,
 * begins a decode, and later finishes it with the token it got; finish either publishes the result
 * as the cached entry or hands it to discardUndisplayed. Retiring the entry takes two steps:
 * beginRetirement marks it, then finishRetirement moves its byte count into a weakly referenced
 * retired list capped by retirementLimit. The byte accessors add up the entry, the retired list
 * and a retired GPU floor for memory budgeting.
 */
package com.welvarix.app

import java.lang.ref.WeakReference

/**
 * Decode ownership is global. Retired values are bounded by retirementLimit
 * and tracked through weak references, so destroyed owners cannot accumulate
 * old values indefinitely.
 */
internal class NativeStaticThemePool<T>(
    private val allocatedBytes: (T) -> Long,
    private val discardUndisplayed: (T) -> Unit,
    private val retirementLimit: Int = 2,
    private val reference: (T) -> WeakReference<T> = { WeakReference(it) },
) {
    // retirementLimit outside 1..4 makes construction throw IllegalArgumentException.
    init { require(retirementLimit in 1..4) }

    // Token for one in-flight decode. finish matches it by identity against the pool's decode
    // field, and completed stops a second finish on the same token from discarding its result
    // again.
    class Decode<T> internal constructor(
        internal val owner: Any,
        internal val hash: String,
        internal val plan: NativeStaticThemePolicy.Plan,
    ) { internal var completed = false }

    // Token for a pending retirement, matched by identity in finishRetirement, cancelRetirement
    // and release.
    class Retirement<T> internal constructor(internal val owner: Any, internal val value: T)

    private class Entry<T>(
        val hash: String,
        val value: T,
        val plan: NativeStaticThemePolicy.Plan,
    )

    private val owners = NativeStaticThemePolicy.OwnerSlot()
    private var entry: Entry<T>? = null
    private var decode: Decode<T>? = null
    private var retirement: Retirement<T>? = null
    private val retired = ArrayList<Retired<T>>()
    // Holds only a weak reference and the byte count taken at retirement, so a collected value
    // drops out at the next prune and stops counting.
    private class Retired<T>(val reference: WeakReference<T>, val bytes: Long)
    // The largest gpuEstimateBytes of any retired plan. Nothing in the pool lowers it, so it stays
    // in retiredReserveBytes even after the retired list empties.
    private var retiredGpuFloor = 0L

    @Synchronized fun claim(owner: Any): Boolean = owners.claim(owner)

    @Synchronized fun cached(owner: Any, hash: String): Pair<T, NativeStaticThemePolicy.Plan>? {
        // A different hash returns null but leaves the entry in place.
        val current = entry?.takeIf { owners.usable(owner) && it.hash == hash } ?: return null
        return current.value to current.plan
    }

    // A decode may start only when the pool is fully idle, so a published entry must be retired
    // before a new hash can be decoded.
    @Synchronized fun canDecode(hash: String): Boolean =
        hash.isNotBlank() &&
            entry == null && decode == null && retirement == null && !owners.decoding()

    @Synchronized fun begin(owner: Any, hash: String, plan: NativeStaticThemePolicy.Plan): Decode<T>? {
        if (!canDecode(hash)) return null
        if (!owners.begin(owner)) return null
        return Decode<T>(owner, hash, plan).also { decode = it }
    }

    @Synchronized fun finish(work: Decode<T>, result: T?, current: Boolean): Boolean {
        // For a token that is no longer the current decode, the result is discarded on the first
        // finish only, and false is returned.
        if (decode !== work) { if (!work.completed) { work.completed = true; result?.let(discardUndisplayed) }; return false }
        work.completed = true
        val publish = current && owners.usable(work.owner)
        // decode is cleared before owners.finish runs, so the pool can begin again even when that
        // check fails.
        decode = null
        if (!owners.finish(work.owner)) {
            result?.let(discardUndisplayed)
            return false
        }
        // Only a current result from a usable owner, and only a non-null one, becomes the entry;
        // every other outcome hands the result to discardUndisplayed.
        if (publish && result != null) {
            entry = Entry(work.hash, result, work.plan)
            return true
        }
        result?.let(discardUndisplayed)
        return false
    }

    private fun prune() { retired.removeAll { it.reference.get() == null } }

    // With the default limit of 2 and two retired values still reachable, this returns false until
    // one of them is collected.
    @Synchronized fun canRetire(): Boolean { prune(); return retired.size < retirementLimit }

    @Synchronized fun beginRetirement(owner: Any): Retirement<T>? {
        val current = entry ?: return null
        if (!owners.usable(owner) || decode != null || retirement != null || !canRetire()) return null
        return Retirement(owner, current.value).also { retirement = it }
    }

    @Synchronized fun finishRetirement(work: Retirement<T>, current: Boolean): Boolean {
        val active = entry
        if (active === null) return false
        // Every start condition is checked again here, and the value identity check makes sure the
        // entry was not replaced after beginRetirement.
        if (!current || retirement !== work || active.value !== work.value ||
            !owners.usable(work.owner) || decode != null || !canRetire()
        ) return false
        // Negative sizes count as zero.
        val bytes = allocatedBytes(active.value).coerceAtLeast(0L)
        retired += Retired(reference(active.value), bytes)
        retiredGpuFloor = maxOf(retiredGpuFloor, active.plan.gpuEstimateBytes)
        entry = null
        retirement = null
        return true
    }

    @Synchronized fun cancelRetirement(work: Retirement<T>) { if (retirement === work) retirement = null }

    @Synchronized fun release(owner: Any) {
        // Clears the pending retirement only when it belongs to this owner.
        retirement?.takeIf { it.owner === owner }?.let { retirement = null }
        owners.release(owner)
    }

    @Synchronized fun retiredReserveBytes(): Long {
        prune()
        return retired.sumOf { it.bytes } + retiredGpuFloor
    }

    @Synchronized fun retainedBytes(): Long {
        prune()
        return (entry?.value?.let(allocatedBytes) ?: 0L) + retired.sumOf { it.bytes }
    }

    // Uses the entry's plan, else the decode's plan, else 0, then adds the retired reserve. For
    // example, an entry reserve of 8, retired bytes of 3 and 4 and a floor of 5 give 20.
    @Synchronized fun reservedBytes(): Long = (entry?.plan ?: decode?.plan)?.reserveBytes.orZero() + retiredReserveBytes()

    private fun Long?.orZero() = this ?: 0L
}
