package dev.pixelapi.lensora.network

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus

/**
 * Play Age Signals. Answers only "adult or not", no date of birth.
 *
 * Experience tiers:
 *  - FULL: adult or indeterminate age -> unchanged.
 *  - RESTRICTED: approval denied, or an upper age bound under 18 -> tools blocked.
 *  - PENDING: approval pending -> tools blocked until resolved.
 *
 * Every failure path resolves to FULL - a dead provider, a device without
 * Play services, or any thrown call must never lock an adult out.
 */
object AgeSignals {
    enum class Experience { FULL, RESTRICTED, PENDING }

    /**
     * Compose state, so screens reading it recompose when the check lands; starts at FULL so
     * nothing is blocked while the check is in flight.
     */
    var experience: Experience by mutableStateOf(Experience.FULL)
        private set

    @Volatile
    private var resolved = false

    /** Resolve once per process. Safe to call repeatedly. */
    fun resolve(context: Context) {
        if (resolved) return
        // Set before the async call, so a failed check is never retried in this process.
        resolved = true
        try {
            val manager = AgeSignalsManagerFactory.create(context.applicationContext)
            manager
                .checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnSuccessListener { r ->
                    val status = r.userStatus()
                    val upper = r.ageUpper()
                    val lower = r.ageLower()
                    // Status wins over the age range: denied and pending are checked before any
                    // bounds, so a null range never unblocks them.
                    experience = when {
                        status == AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED -> Experience.RESTRICTED

                        status == AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING -> Experience.PENDING

                        // An upper bound of 17 restricts; 18 or a missing bound falls through to
                        // FULL.
                        upper != null && upper < 18 -> Experience.RESTRICTED

                        lower != null && lower >= 18 -> Experience.FULL

                        else -> Experience.FULL
                    }
                }
                .addOnFailureListener {
                    // Dead provider / missing Play services: fail open.
                    experience = Experience.FULL
                }
        } catch (_: Throwable) {
            // A throw from the factory or the request also fails open, matching the failure
            // listener.
            experience = Experience.FULL
        }
    }

    /**
     * PENDING blocks too, as well as RESTRICTED.
     */
    fun toolsBlocked(): Boolean = experience != Experience.FULL
}
