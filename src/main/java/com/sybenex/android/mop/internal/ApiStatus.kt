/*
 * Keeps at most one active domain per group so that calls in the same group do not overlap.
 * tryLock records a domain in its group's slot if the slot is empty, releaseLock clears the slot
 * only when that same domain holds it, and isLocked reports whether the group is occupied.
 * Show-type and authentication domains form two separate groups, so one of each may run at once.
 * Domains in neither group always lock successfully and never report as locked. The slot array is
 * the shared state, and tryLock and releaseLock synchronize on the object while using it.
 */
package com.sybenex.android.mop.internal

import android.util.Pair
import android.util.SparseArray

import com.sybenex.android.mop.NcDomain

import kotlin.jvm.JvmStatic

/**
 * 클라이언트와 API 상태에 대한 Wrapper
 *
 * 플랫폼 API 사용시 특정 기능은 리나지지 않도록 하기 위해 사용된다.
 */
object ApiStatus {
    private const val GROUP_ID_NOT_DEFINED = 0
    private const val GROUP_ID_SHOWING = 1
    private const val GROUP_ID_AUTHENTICATE = 2

    private val GroupShowingNcDomains = setOf(
        NcDomain.NcAuth_ShowLogin,
        NcDomain.NcAuth_ShowSimpleLogin,
        NcDomain.NcCampaign_ShowCampaigns,
        NcDomain.NcConfiguration_ShowMaintenanceInfo,
        NcDomain.NcCoupon_ShowNfcReaderForConsumption,
        NcDomain.NcExtra_ShowGoodReviews,
        NcDomain.NcGoogleAchievement_ShowAchievements,
        NcDomain.NcGoogleLeaderboard_ShowLeaderboard,
        NcDomain.NcGoogleLeaderboard_ShowLeaderboards,
        NcDomain.NcGoogleReward_ShowYoutubeReward,
        NcDomain.NcPlatformSdk_ShowAgreement,
        NcDomain.NcPush_ShowPushAgreement,
        NcDomain.NcShop_ShowAbnormalRefundAlert,
        NcDomain.NcShop_ShowAbnormalRefundRestriction,
        NcDomain.NcTwoFactorAuth_ShowRegister,
        NcDomain.NcTwoFactorAuth_ShowDeviceManager,
        NcDomain.NcPolicy_ShowConsent,
        NcDomain.NcAds_ShowAd,
        NcDomain.NcAds_ShowConsent,
        NcDomain.NcAds_Initialize
    )

    private val GroupAuthenticateNcDomains = setOf(
        NcDomain.NcSecondaryAuth_AuthenticateDevice,
        NcDomain.NcTwoFactorAuth_Authenticate
    )

    /**
     * Maps a group id to the domain currently holding that group; a missing key means the group is
     * free.
     */
    private val lockStatusArray = SparseArray<NcDomain>()

    /**
     * Called only from tryLock inside its synchronized block; domains outside both sets are stored
     * under the not-defined id, which releaseLock never clears and no check reads.
     */
    private fun acquireLock(domain: NcDomain) {
        when {
            GroupShowingNcDomains.contains(domain) -> {
                lockStatusArray.put(GROUP_ID_SHOWING, domain)
            }
            GroupAuthenticateNcDomains.contains(domain) -> {
                lockStatusArray.put(GROUP_ID_AUTHENTICATE, domain)
            }
            else -> {
                lockStatusArray.put(GROUP_ID_NOT_DEFINED, domain)
            }
        }
    }

    @JvmStatic
    fun releaseLock(domain: NcDomain) {
        synchronized(this) {
            when {
                GroupShowingNcDomains.contains(domain) -> {
                    // Only the holder can release: releasing ShowLogin while ShowCampaigns holds
                    // the slot leaves the slot untouched.
                    if (lockStatusArray[GROUP_ID_SHOWING] == domain) {
                        lockStatusArray.remove(GROUP_ID_SHOWING)
                    }
                }
                GroupAuthenticateNcDomains.contains(domain) -> {
                    if (lockStatusArray[GROUP_ID_AUTHENTICATE] == domain) {
                        lockStatusArray.remove(GROUP_ID_AUTHENTICATE)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun isLocked(domain: NcDomain): Boolean {
        return if (GroupShowingNcDomains.contains(domain)) {
            // Reads with Undefined as the default, so an empty slot yields false.
            lockStatusArray[GROUP_ID_SHOWING, NcDomain.Undefined] != NcDomain.Undefined
        } else if (GroupAuthenticateNcDomains.contains(domain)) {
            lockStatusArray[GROUP_ID_AUTHENTICATE, NcDomain.Undefined] != NcDomain.Undefined
        } else {
            false
        }
    }

    /**
     * Returns the holder of the group the domain belongs to, or Undefined when that group is free
     * or the domain has no group.
     */
    private fun getCurrentDomainInBelongGroup(domain: NcDomain): NcDomain {
        return when {
            GroupShowingNcDomains.contains(domain) -> lockStatusArray[GROUP_ID_SHOWING, NcDomain.Undefined]
            GroupAuthenticateNcDomains.contains(domain) -> lockStatusArray[GROUP_ID_AUTHENTICATE, NcDomain.Undefined]
            else -> NcDomain.Undefined
        }
    }

    /**
     * First Pair: Domain, Two : Is Locked ( successful lock )
     */
    @JvmStatic
    fun tryLock(domain: NcDomain): Pair<NcDomain, Boolean> {
        synchronized(this) {
            // Example: with ShowLogin held, tryLock(ShowAd) finds ShowLogin here and returns
            // (ShowLogin, false), while tryLock(AuthenticateDevice) finds its own group empty and
            // returns (AuthenticateDevice, true).
            val currentDomain = getCurrentDomainInBelongGroup(domain)
            val isLocked = currentDomain == NcDomain.Undefined

            if (isLocked) {
                acquireLock(domain)
                return Pair.create(domain, true)
            }

            return Pair.create(currentDomain, false)
        }
    }
}
