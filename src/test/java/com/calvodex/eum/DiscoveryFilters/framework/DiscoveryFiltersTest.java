/*
 * Tests DiscoveryFilters against a fixed set of attribute keys. They cover the status and message
 * of validation, matching of one MO's attribute values, and the MOs a filter does not rule.
 * Matching tests go through a helper that first asserts validation passed, because the tests show
 * matching behaves differently on a filter that never passed validation.
 */
package com.calvodex.eum.DiscoveryFilters.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.eum.DiscoveryFilters.util.DiscoveryFiltersErrors;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

public class DiscoveryFiltersTest {

	/**
	 * Each key is an MO type and an attribute joined by an underscore, so VM has three attributes
	 * and CT has one. HOST_name therefore fails as InvalidMOType and VM_name fails as
	 * InvalidAttributeName.
	 */
	private static final List<String> KEYS = Arrays.asList("VM_host_name", "VM_os", "VM_zone", "CT_name");

	/**
	 * Fails the test unless validation passes, so a matching test never runs on a filter left
	 * unvalidated.
	 */
	private static DiscoveryFilters validated(String filter) {
		DiscoveryFilters discoveryFilters = new DiscoveryFilters(filter, KEYS);
		assertEquals("passed", discoveryFilters.isValidRegexPattern().getProperty("Status"));
		return discoveryFilters;
	}

	/**
	 * Holds only VM keys, so a CT condition finds no value in it.
	 */
	private static Map<String, String> vm(String hostName, String os, String zone) {
		Map<String, String> attributeValues = new HashMap<String, String>();
		attributeValues.put("VM_host_name", hostName);
		attributeValues.put("VM_os", os);
		attributeValues.put("VM_zone", zone);
		return attributeValues;
	}

	@Test
	public void validatesAFilter() {
		Properties result = new DiscoveryFilters("VM_host_name=web.*", KEYS).isValidRegexPattern();
		assertEquals("passed", result.getProperty("Status"));
		assertEquals(DiscoveryFiltersErrors.getErrorMessage("NoError"), result.getProperty("ErrorMessage"));
	}

	@Test
	public void eachFaultFailsWithItsOwnMessage() {
		// Each case pairs a filter with its expected code. The literal text null counts as empty.
		// In a&&os=b the second condition has no underscore. *web is a dangling quantifier. The VM
		// and CT conditions joined by && mix MO types. In the last case one bad comma-separated
		// expression fails the whole filter.
		String[][] cases = {
				{"", "EmptyRegex"},
				{"null", "EmptyRegex"},
				{"VM_host_name=[a", "ImBalancedParenthesies"},
				{"VMhost=web", "InvalidArgument"},
				{"VM_host_name=a&&os=b", "InvalidArgument"},
				{"HOST_name=web", "InvalidMOType"},
				{"VM_name=web", "InvalidAttributeName"},
				{"VM_host_name=*web", "InvalidRegexPattern"},
				{"VM_host_name=web.*&&CT_name=db", "InvalidGrouping"},
				{"VM_host_name=web.*,VM_name=db", "InvalidAttributeName"},
		};
		for (String[] failure : cases) {
			Properties result = new DiscoveryFilters(failure[0], KEYS).isValidRegexPattern();
			// The filter is the assertion message, so a failure names its case.
			assertEquals(failure[0], "failed", result.getProperty("Status"));
			assertEquals(failure[0], DiscoveryFiltersErrors.getErrorMessage(failure[1]), result.getProperty("ErrorMessage"));
		}
		// The only key, hostname, has no underscore, so no MO attributes are known and validation
		// fails before it looks at the condition.
		Properties noKeys = new DiscoveryFilters("VM_host_name=web", Arrays.asList("hostname")).isValidRegexPattern();
		assertEquals("failed", noKeys.getProperty("Status"));
		assertEquals(DiscoveryFiltersErrors.getErrorMessage("EmptyAttributeDetails"), noKeys.getProperty("ErrorMessage"));

		// A set of size 11 for 11 codes proves that no two codes, an unknown one included, share a
		// message.
		Set<String> messages = new HashSet<String>();
		for (String code : Arrays.asList("NoError", "EmptyRegex", "EmptyAttributeDetails", "ImBalancedParenthesies",
				"InvalidArgument", "InvalidMOType", "InvalidAttributeName", "InvalidRegexPattern", "InvalidGrouping",
				"Unknown Error", "SomeOtherCode")) {
			messages.add(DiscoveryFiltersErrors.getErrorMessage(code));
		}
		assertEquals(11, messages.size());
	}

	@Test
	public void matchesAnMO() {
		DiscoveryFilters discoveryFilters = validated("VM_host_name=web.*");
		assertTrue(discoveryFilters.doesDiscoveryPatternMatches("VM", vm("web01", "Linux", "eu")));
		assertFalse(discoveryFilters.doesDiscoveryPatternMatches("VM", vm("db01", "Linux", "eu")));
		// With no VM_host_name value there is nothing for web.* to match.
		assertFalse(discoveryFilters.doesDiscoveryPatternMatches("VM", Collections.<String, String>emptyMap()));
	}

	@Test
	public void commaSeparatedExpressionsAreAlternatives() {
		// Commas make alternatives: db01 passes through VM_os=Linux, while Windows fails both
		// expressions.
		DiscoveryFilters discoveryFilters = validated("VM_host_name=web.*,VM_os=Linux");
		assertTrue(discoveryFilters.doesDiscoveryPatternMatches("VM", vm("db01", "Linux", "eu")));
		assertFalse(discoveryFilters.doesDiscoveryPatternMatches("VM", vm("db01", "Windows", "eu")));
	}

	@Test
	public void groupedExpressionKeepsCharacterClassesAndEscapesInItsRegex() {
		// The brackets group the first two conditions with ||, and the result is joined to VM_zone
		// by &&. The escaped \&& stays inside the regex a&&b, and [0-9] stays a character class.
		// web7 matches on host, db01 matches on os a&&b, webX fails both alternatives, and zone us
		// fails the &&.
		DiscoveryFilters discoveryFilters = validated("[VM_host_name=web[0-9]+||VM_os=a\\&&b]&&VM_zone=eu");
		assertTrue(discoveryFilters.doesDiscoveryPatternMatches("VM", vm("web7", "Linux", "eu")));
		assertTrue(discoveryFilters.doesDiscoveryPatternMatches("VM", vm("db01", "a&&b", "eu")));
		assertFalse(discoveryFilters.doesDiscoveryPatternMatches("VM", vm("webX", "Linux", "eu")));
		assertFalse(discoveryFilters.doesDiscoveryPatternMatches("VM", vm("web7", "Linux", "us")));
	}

	@Test
	public void letsThroughWhatTheFilterDoesNotRule() {
		Map<String, String> container = Collections.singletonMap("CT_name", "db");
		// The filter rules only VM, so a CT MO passes.
		assertTrue(validated("VM_host_name=web.*").doesDiscoveryPatternMatches("CT", container));

		// The empty filter fails validation yet still lets every MO through.
		DiscoveryFilters empty = new DiscoveryFilters("", KEYS);
		empty.isValidRegexPattern();
		assertTrue(empty.doesDiscoveryPatternMatches("VM", vm("db01", "Linux", "eu")));
		DiscoveryFilters neverValidated = new DiscoveryFilters("VM_host_name=web.*", KEYS);
		assertTrue(neverValidated.doesDiscoveryPatternMatches("VM", vm("db01", "Linux", "eu")));
	}
}
