/*
 * Tests the criteria evaluator and the util wrappers around it. The evaluator resolves a pattern
 * of 1-based condition numbers joined by && and || or by AND and OR against a list of booleans. It
 * throws IllegalArgumentException on a malformed pattern, while doesCriteriaPatternMatches returns
 * false for the same input.
 */
package com.calvodex.eum.DiscoveryFilters.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class DiscoveryFiltersUtilTest {

	/**
	 * Index 0 of the list is condition 1.
	 */
	private static ArrayList<Boolean> conditions(Boolean... values) {
		return new ArrayList<Boolean>(Arrays.asList(values));
	}

	@Test
	public void evaluatesANumberedCriteriaPattern() {
		// (false || true) && true gives true; with a false third condition the wrapper gives
		// false.
		assertTrue(DiscoveryFiltersCriteriaEvaluator.evaluate("(1 || 2) && 3", conditions(false, true, true)));
		assertFalse(DiscoveryFiltersUtil.doesCriteriaPatternMatches("(1 || 2) && 3", conditions(false, true, false)));
	}

	@Test
	public void andBindsTighterThanOrInBothSpellings() {
		// Left to right, (1 || 2) && 3 would be false.
		assertTrue(DiscoveryFiltersCriteriaEvaluator.evaluate("1 || 2 && 3", conditions(true, false, false)));
		assertTrue(DiscoveryFiltersCriteriaEvaluator.evaluate("1 OR 2 AND 3", conditions(true, false, false)));
		// (true AND false) OR false gives false.
		assertFalse(DiscoveryFiltersCriteriaEvaluator.evaluate("1 AND 2 OR 3", conditions(true, false, false)));
	}

	@Test
	public void malformedPatternsAreRefused() {
		// With three conditions, 0 and 4 are out of range, 1 2 has no operator, and XOR is not an
		// operator.
		for (String pattern : Arrays.asList("", "1 &&", "(1 || 2", "1 || 2)", "0", "4", "1 2", "1 XOR 2", "&& 1")) {
			try {
				DiscoveryFiltersCriteriaEvaluator.evaluate(pattern, conditions(true, true, true));
				fail("No exception for: " + pattern);
			}
			catch (IllegalArgumentException expected) {
			}
			assertFalse(pattern, DiscoveryFiltersUtil.doesCriteriaPatternMatches(pattern, conditions(true, true, true)));
		}
		// A null condition value makes the wrapper return false rather than throw.
		assertFalse(DiscoveryFiltersUtil.doesCriteriaPatternMatches("1", conditions((Boolean) null)));
	}

	@Test
	public void checksBracketBalance() {
		assertTrue(DiscoveryFiltersUtil.isBalancedParenthesies("[a(b){c}]"));
		// The brackets close out of order, so the check fails even though the counts balance.
		assertFalse(DiscoveryFiltersUtil.isBalancedParenthesies("[(])"));
		assertFalse(DiscoveryFiltersUtil.isBalancedParenthesies("[a"));
		assertFalse(DiscoveryFiltersUtil.isBalancedParenthesies("a}"));
	}
}
