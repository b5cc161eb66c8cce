/*
 * Turns each error code that filter validation may put in its result into a message for the user.
 * The lookup is a plain switch on the code string, so a code must match exactly, case, spaces and
 * spelling included. Any code not listed falls through to a generic message.
 */
package com.calvodex.eum.DiscoveryFilters.util;

/**
 * Messages for the error codes that DiscoveryFilters.isValidRegexPattern sets. Never returns null,
 * since the message is put into Properties.
 */
public class DiscoveryFiltersErrors {

	public static String getErrorMessage(String errorType) {
		// A switch on a String throws NullPointerException when errorType is null.
		switch(errorType) {
			case "NoError":
				return "The discovery filter is valid.";
			case "EmptyRegex":
				return "The discovery filter is empty. Enter one or more conditions such as VM_host_name=web.*";
			case "EmptyAttributeDetails":
				return "No MO attributes are known to check the filter against. Each attribute key must be "
						+ "an MO type and an attribute name joined by an underscore, such as VM_host_name.";
			// The code is matched as spelled here, so the setter must use the same spelling.
			case "ImBalancedParenthesies":
				return "The brackets in the discovery filter are not balanced. Close every [, ( and { in the "
						+ "same expression, in order.";
			case "InvalidArgument":
				return "A condition is not written as MOType_attributeName=regex. Put an underscore between "
						+ "the MO type and the attribute name, before the '='.";
			case "InvalidMOType":
				return "A condition names an MO type that has no known attributes.";
			case "InvalidAttributeName":
				return "A condition names an attribute that is not known for its MO type.";
			case "InvalidRegexPattern":
				return "A condition's regular expression is not valid. Check its syntax.";
			case "InvalidGrouping":
				return "The conditions joined by && or || in one expression name different MO types. Keep "
						+ "each grouped expression to one MO type and separate the others with commas.";
			// This code has a space in it, unlike the others.
			case "Unknown Error":
				return "An unexpected error occurred while validating the discovery filter.";
			// The tests expect every message to be distinct, including this one, so a new or
			// edited message must not repeat another.
			default:
				return "The discovery filter could not be validated.";
		}
	}
}
