/*
 * Checks the pure domain rules in HydroEngine, DeepLink and the enum lookups with fixed BigDecimal
 * inputs, with no app or server running. Each test calls one rule and compares exact results, so a
 * result's scale matters as much as its value.
 */
package com.prirelia.app.domain

import com.prirelia.app.domain.model.DeepLink
import com.prirelia.app.domain.model.DiscountRates
import com.prirelia.app.domain.model.HydroSourceType
import com.prirelia.app.domain.model.InviteLink
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.usecase.HydroEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal

class DomainRulesTest {
    /**
     * Builds the BigDecimal from a string so the scale is exactly as written. assertEquals uses
     * BigDecimal.equals, which compares scale, so bd("200.00") would not equal a result of 200.
     */
    private fun bd(s: String) = BigDecimal(s)

    @Test
    fun packageHydroCountsOnlyThe200Package() {
        // An amount just over 200, such as 200.001, still counts as the 200 package.
        assertTrue(HydroEngine.isPackage200(bd("200.001")))
        // Package points follow only that package: 200 gives 200.00, while 199.99 gives 0.00
        // rather than a share.
        assertEquals(bd("200.00"), HydroEngine.packageHydro(bd("200")))
        assertEquals(bd("0.00"), HydroEngine.packageHydro(bd("199.99")))
        assertEquals(bd("25.00"), HydroEngine.calculate(HydroSourceType.WATER_CARD_RECHARGE, bd("100")))
        assertEquals(HydroSourceType.SHARE_FRIEND_RECHARGE_2, HydroEngine.shareFriendSourceType(3))
    }

    @Test
    fun withdrawTakesATenPercentFee() {
        // The fee is 10% of 205.55, which is 20.555 and comes out as 20.56. The payout is 205.55
        // minus 20.56, or 184.99, and hydroAmount keeps the full request.
        val r = HydroEngine.withdraw(bd("205.55"))
        assertEquals(bd("20.56"), r.serviceFee)
        assertEquals(bd("184.99"), r.actualAmount)
        assertEquals(bd("205.55"), r.hydroAmount)
    }

    @Test
    fun deductPlanFollowsTheFixedOrderAndStopsWhenCovered() {
        val plan = HydroEngine.deductPlan(
            bd("100"),
            mapOf(
                HydroSourceType.MONTHLY_SUBSIDY to bd("500"),
                HydroSourceType.WATER_CARD_RECHARGE to bd("60"),
                HydroSourceType.SHARE_FRIEND_RECHARGE_1 to bd("0"),
                HydroSourceType.SELF_DEVICE_RECHARGE to bd("70"),
            ),
        )
        // To cover 100, MONTHLY_SUBSIDY is never drawn despite its 500. WATER_CARD_RECHARGE gives
        // all 60, the zero SHARE_FRIEND_RECHARGE_1 is left out, and SELF_DEVICE_RECHARGE gives the
        // remaining 40 of its 70. The keys keep that draw order.
        assertEquals(listOf(HydroSourceType.WATER_CARD_RECHARGE, HydroSourceType.SELF_DEVICE_RECHARGE), plan.keys.toList())
        assertEquals(bd("40.00"), plan[HydroSourceType.SELF_DEVICE_RECHARGE])
        // When balances can't cover the need, the plan takes only what exists: 30 available
        // against 100 needed sums to 30.00.
        val short = HydroEngine.deductPlan(bd("100"), mapOf(HydroSourceType.WATER_CARD_RECHARGE to bd("30")))
        assertEquals(bd("30.00"), short.values.sumOf { it })
    }

    @Test
    fun monthlySubsidyStopsAtTheThresholdOrWithoutDevices() {
        // Three devices with these figures yield 600.00. Raising the second figure to 1500 stops
        // the subsidy at 0.00, and zero devices gives a reason text instead.
        assertEquals(bd("600.00"), HydroEngine.monthlySubsidy(3, bd("1000"), bd("999.99")).amount)
        val stopped = HydroEngine.monthlySubsidy(3, bd("1500"), bd("500"))
        assertTrue(stopped.stopped)
        assertEquals(bd("0.00"), stopped.amount)
        assertEquals("无自营水机", HydroEngine.monthlySubsidy(0, BigDecimal.ZERO, BigDecimal.ZERO).reason)
        // A first figure of 2000 alone reaches the cash quota.
        assertTrue(HydroEngine.cashQuotaReached(bd("2000"), BigDecimal.ZERO))
    }

    @Test
    fun package200UnlocksOnEitherCount() {
        // The two counts are not added: 3 and 3 stay locked, while either one reaching 4 unlocks.
        assertFalse(HydroEngine.package200Unlocked(3, 3))
        assertTrue(HydroEngine.package200Unlocked(4, 0))
        assertTrue(HydroEngine.package200Unlocked(0, 4))
    }

    @Test
    fun deepLinkParsesInviteLinksAndBuildsTheLandingUrl() {
        // The custom-scheme link's code is upper-cased and returned as an InviteLink with its flag
        // true. A web link's invite query parameter is also read, and its fragment is ignored.
        assertEquals(InviteLink("FQFA131376", true), DeepLink.parse("exampleapp://invite?code=fqfa131376"))
        assertEquals("FQFA131376", DeepLink.parse("https://host.example/x?invite=FQFA131376#top")?.inviteCode)
        // A code containing a character such as ! gives null, and so does blank input.
        assertNull(DeepLink.parse("exampleapp://ab?code=a!"))
        assertNull(DeepLink.parse("  "))
        // landingUrl trims and upper-cases the code before appending it to DEFAULT_BASE and
        // PATH_PREFIX.
        assertEquals("${DeepLink.DEFAULT_BASE}${DeepLink.PATH_PREFIX}AB12", DeepLink.landingUrl(" ab12 "))
        // A private-network server address becomes the base with its trailing slash dropped, while
        // the other server address falls back to DEFAULT_BASE.
        assertEquals("http://192.168.1.5:8080", DeepLink.baseFromServer("http://192.168.1.5:8080/"))
        assertEquals(DeepLink.DEFAULT_BASE, DeepLink.baseFromServer("https://api.example.com"))
    }

    @Test
    fun lookupsFallBackForUnknownValues() {
        assertEquals(StarLevel.STAR3, StarLevel.of(3))
        // Unknown inputs fall back: star 9 becomes NORMAL, whose rate is 1; an unknown recharge
        // type becomes WATER_CARD; an unknown source becomes WATER_CARD_RECHARGE.
        assertEquals(StarLevel.NORMAL, StarLevel.of(9))
        assertEquals(bd("0.72"), DiscountRates.rateOf(StarLevel.STAR3))
        assertEquals(bd("0.05"), DiscountRates.teamRewardRateOf(StarLevel.STAR5))
        assertEquals(BigDecimal.ONE, DiscountRates.rateOf(StarLevel.NORMAL))
        assertEquals(RechargeType.FREE_DEVICE, RechargeType.of("free_device"))
        assertEquals(RechargeType.WATER_CARD, RechargeType.of("nope"))
        assertEquals(HydroSourceType.SHARE_FRIEND_RECHARGE_1, HydroSourceType.of("share"))
        assertEquals(HydroSourceType.WATER_CARD_RECHARGE, HydroSourceType.of("nope"))
        // STAR1 maps to no hydro source type.
        assertNull(HydroSourceType.forStar(StarLevel.STAR1))
        // Team rewards are keyed STAR2 to STAR5 in ascending order, with no entry below STAR2.
        assertEquals(listOf(StarLevel.STAR2, StarLevel.STAR3, StarLevel.STAR4, StarLevel.STAR5), HydroEngine.discountTeamRewards(bd("100")).keys.toList())
    }
}
