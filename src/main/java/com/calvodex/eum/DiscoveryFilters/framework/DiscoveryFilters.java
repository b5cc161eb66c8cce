/*
 * Checks a comma-separated discovery filter against the known MO attributes, then tests an MO's
 * attribute values against that filter. The constructor builds a map from MO type to attribute
 * names, using keys of the form TYPE_attribute. isValidRegexPattern checks each comma part, which
 * is either one condition TYPE_attribute=regex or a bracketed group joined by && and ||, and
 * records the attributes each MO type uses. doesDiscoveryPatternMatches relies on that record, so
 * it admits every MO until validation has run. For a group it tokenizes the part again, evaluates
 * each condition and passes the numbered results to DiscoveryFiltersCriteriaEvaluator through
 * DiscoveryFiltersUtil; the first comma part that matches admits the MO.
 */
package com.calvodex.eum.DiscoveryFilters.framework;

import com.calvodex.eum.DiscoveryFilters.util.DiscoveryFiltersErrors;
import com.calvodex.eum.DiscoveryFilters.util.DiscoveryFiltersUtil;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DiscoveryFilters {

	/**
	 * Raw filter text; validation and matching each split it on commas again every time they run.
	 */
	private String regexFilter;
	/**
	 * Filled only by the constructor: the key is the text before the first underscore and the
	 * value set holds what follows it, e.g. "VM_host_name" gives VM -> {host_name}.
	 */
	private Map<String, Set<String>> attributeDetailsForMO; // Attribute details for MO
	/**
	 * Null until isValidRegexPattern gets past its empty checks; each such validation creates a
	 * new map, and isValidExpression adds to it for every condition that passes. Its key set
	 * decides which MO types matching filters.
	 */
	private Map<String, Set<String>> usedAttributeForMOInRegex; // Attribute details used for MO in Regex
	/**
	 * Tokens that tokenize emits for a group bracket found outside a regex;
	 * doesGroupedExpressionMatch turns them into parentheses.
	 */
	private static final String GROUP_OPEN = "[";
	private static final String GROUP_CLOSE = "]";

	public DiscoveryFilters(String regexFilter, List<String> keyNames) {
		this.regexFilter = regexFilter;
		this.attributeDetailsForMO = new HashMap<String, Set<String>>();
		int index = -1;
		for(String key : keyNames){
			// Each key has its own try, so a failing key (a null key throws on trim) is logged and
			// skipped without stopping the rest.
			try {
				key = key.trim();
				// Splits at the first underscore only, as splitExpression does, so attribute names
				// may themselves contain underscores.
				index = key.indexOf(DiscoveryFiltersUtil.UNDERSCORE);
				if(index == -1) {
					EUMLog.log("DiscoveryFilters :: DiscoveryFilters() :: Ignoring the attribute detail without a MO type separator: " + key);
					continue;
				}
				String moType = key.substring(0, index);
				String attributeName = key.substring(index + 1);
				if(this.attributeDetailsForMO.containsKey(moType)) {
					Set<String> attributeDetails = this.attributeDetailsForMO.get(moType);
					attributeDetails.add(attributeName);
				}
				else {
					Set<String> attributeDetails = new HashSet<String>();
					attributeDetails.add(attributeName);
					this.attributeDetailsForMO.put(moType, attributeDetails);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				EUMLog.log("DiscoveryFilters :: DiscoveryFilters() :: "
						+ "Exception occured while setting discovery regex during the object creation. Error Message: "
						+ e.getMessage());
			}
		}
	}
	
	// Method used to validate discovery regex patterns
	public Properties isValidRegexPattern() {
		// The finally block always fills Status and ErrorMessage, so an exception still yields a
		// failed result rather than an empty Properties.
		Properties toReturn = new Properties();
		String errorType = "NoError"; // stores the type of error in regex pattern validation
		try {
			// The literal text "null" counts as an empty filter.
			if (regexFilter != null && !"".equals(regexFilter) && !"null".equals(regexFilter)) {
				if(attributeDetailsForMO.isEmpty()) {
					errorType = "EmptyAttributeDetails";
				}
				else {
					// Replaced on every validation, so attributes recorded by an earlier filter
					// check do not carry over.
					usedAttributeForMOInRegex = new HashMap<String, Set<String>>();
					errorType = parseRegexPattern(regexFilter);
				}
			}
			else {
				errorType = "EmptyRegex";
			}
		}
		catch(ArrayIndexOutOfBoundsException ex){
			ex.printStackTrace();
			errorType = "InvalidArgument";
			EUMLog.log("DiscoveryFilters :: isValidRegexPattern() :: Regex Filter: " + regexFilter + " :: Exception occured "
					+ "while validating the regex. Error Message: " + ex.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
			errorType = "Unknown Error";
			EUMLog.log("DiscoveryFilters :: isValidRegexPattern() :: Regex Filter: " + regexFilter + " :: Exception occured "
					+ "while validating the regex. Error Message: " + e.getMessage());
		}
		finally {
			// Only the code "NoError" gives passed; every other code, including those set in the
			// catch blocks, gives failed, and DiscoveryFiltersErrors maps the code to its message.
			String status = "NoError".equalsIgnoreCase(errorType) ? DiscoveryFiltersUtil.REGEX_VALIDATION_PASSED
					: DiscoveryFiltersUtil.REGEX_VALIDATION_FAILED;
			String errorMessage = DiscoveryFiltersErrors.getErrorMessage(errorType);
			toReturn.put("Status", status);
			toReturn.put("ErrorMessage", errorMessage);
		}
		return toReturn;
	}

	/**
	 * Splits one comma part into conditions, "&&", "||", "[" and "]". For example
	 * "[VM_name=a.*||VM_name=b[0-9]]" gives "[", "VM_name=a.*", "||", "VM_name=b[0-9]", "]",
	 * because the "[" after "=" is read as a character class.
	 */
	private List<String> tokenize(String expression) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		boolean inRegex = false;
		int characterClassDepth = 0;
		int index = 0;

		while (index < expression.length()) {
			char character = expression.charAt(index);
			// Inside a regex a backslash and the next character are copied as a pair, so "\]" or
			// "\|" cannot close a group or split the condition.
			if (inRegex && character == '\\' && index + 1 < expression.length()) {
				current.append(character).append(expression.charAt(index + 1));
				index += 2;
				continue;
			}

			// A single & or | is plain text; only a doubled one is an operator, and outside a
			// character class it ends the condition even in the middle of a regex.
			boolean isOperator = (character == '&' || character == '|')
					&& index + 1 < expression.length()
					&& expression.charAt(index + 1) == character;
			if (isOperator && characterClassDepth == 0) {
				addCondition(tokens, current);
				tokens.add(character == '&' ? DiscoveryFiltersUtil.AND_OPERATOR
						: DiscoveryFiltersUtil.OR_OPERATOR);
				inRegex = false;
				index += 2;
				continue;
			}

			// Before "=", "[" opens a group; after it, "[" starts a character class whose depth is
			// counted so the matching "]" stays inside the regex.
			if (character == '[') {
				if (inRegex) {
					characterClassDepth++;
					current.append(character);
				}
				else {
					tokens.add(GROUP_OPEN);
				}
				index++;
				continue;
			}

			if (character == ']') {
				if (characterClassDepth > 0) {
					characterClassDepth--;
					current.append(character);
				}
				else {
					addCondition(tokens, current);
					inRegex = false;
					tokens.add(GROUP_CLOSE);
				}
				index++;
				continue;
			}

			// Only the first "=" of a condition switches to regex mode; later ones are regex text.
			if (character == DiscoveryFiltersUtil.EQUAL.charAt(0) && !inRegex) {
				inRegex = true;
			}
			current.append(character);
			index++;
		}

		// Flushes the last condition, which has no operator or bracket after it.
		addCondition(tokens, current);
		return tokens;
	}

	private void addCondition(List<String> tokens, StringBuilder current) {
		// The builder is cleared for the next condition, and empty text, such as that between "]"
		// and "&&", is dropped.
		String condition = current.toString().trim();
		current.setLength(0);
		if (!condition.isEmpty()) {
			tokens.add(condition);
		}
	}

	private boolean isCondition(String token) {
		return !DiscoveryFiltersUtil.AND_OPERATOR.equals(token)
				&& !DiscoveryFiltersUtil.OR_OPERATOR.equals(token)
				&& !GROUP_OPEN.equals(token) && !GROUP_CLOSE.equals(token);
	}

	// Method to parse regex patterns
	private String parseRegexPattern(String regexPattern) {
		String errorType = "NoError";
		// Every comma part is checked on its own, and the loop stops at the first part that fails,
		// returning its error code.
		List<String> regexKeyValue = Arrays.asList(regexPattern.trim().split(DiscoveryFiltersUtil.COMMA));
		Iterator<String> it = regexKeyValue.iterator();
		while(it.hasNext()) {
			String expression = it.next().trim();
			// Brackets are checked before tokenizing, so a group without its "]" fails here.
			if(!DiscoveryFiltersUtil.isBalancedParenthesies(expression)) {
				errorType = "ImBalancedParenthesies";
				break;
			}

			// A part with no && or || is treated as one condition; "[VM_a=x]" then keeps "[" in
			// its MO type "[VM" and fails as InvalidMOType.
			if (!expression.contains(DiscoveryFiltersUtil.AND_OPERATOR)
					&& !expression.contains(DiscoveryFiltersUtil.OR_OPERATOR)) {
				errorType = isValidExpression(expression);
			}
			else errorType = validateGroupedExpression(expression);
			if(!"NoError".equalsIgnoreCase(errorType)) {
				break; // Regex pattern validation failed
			}
		}
		return errorType;
	}

	private String validateGroupedExpression(String expression) {
		String errorType = "NoError";
		// Every condition in one group must name the MO type of its first condition, e.g. "VM_a=x
		// || CONTAINER_b=y" gives InvalidGrouping.
		String groupedMOType = null;
		for(String token : tokenize(expression)) {
			if(!isCondition(token)) {
				continue;
			}
			String[] expressionValue = splitExpression(token);
			if(expressionValue == null) {
				errorType = "InvalidArgument";
				break;
			}
			if(groupedMOType == null) {
				groupedMOType = expressionValue[0];
			}
			else if(!groupedMOType.equals(expressionValue[0])) {
				errorType = "InvalidGrouping";
				break;
			}
			errorType = isValidExpression(token);
			if(!"NoError".equalsIgnoreCase(errorType)) {
				break;
			}
		}
		return errorType;
	}

	private String[] splitExpression(String expression) {
		// Uses the first underscore and the first "=": "VM_name = web.*" gives ["VM", "name",
		// "web.*"], while "name=a_b" gives null because its underscore comes after "=".
		int underscoreIndex = expression.indexOf(DiscoveryFiltersUtil.UNDERSCORE);
		int equalIndex = expression.indexOf(DiscoveryFiltersUtil.EQUAL);
		if(underscoreIndex == -1 || equalIndex == -1 || underscoreIndex > equalIndex) {
			return null;
		}
		return new String[]{
				expression.substring(0, underscoreIndex).trim(),
				expression.substring(underscoreIndex + 1, equalIndex).trim(),
				expression.substring(equalIndex + 1).trim()
		};
	}

	// Method to validate the given MO type expression with respect to the regex pattern specified by user
	private String isValidExpression(String expression) {
		String errorType = "NoError";
		String[] expressionValue = splitExpression(expression);
		if(expressionValue == null) {
			return "InvalidArgument";
		}
		
		// Checks run in order (MO type, then attribute, then regex syntax), and the first failing
		// check sets the returned code.
		if(attributeDetailsForMO.containsKey(expressionValue[0])) {
			Set<String> attributesList = attributeDetailsForMO.get(expressionValue[0]);
			if(attributesList.contains(expressionValue[1])) {
				try {
					// Compiled only to test the syntax; the Pattern is discarded, and matching
					// later calls String.matches.
					Pattern.compile(expressionValue[2]);
					// Only a condition that passes all three checks is recorded for its MO type.
					if(usedAttributeForMOInRegex.containsKey(expressionValue[0])) {
						Set<String> attributeDetails = usedAttributeForMOInRegex.get(expressionValue[0]);
						attributeDetails.add(expressionValue[1]);
					}
					else {
						Set<String> attributeDetails = new HashSet<String>();
						attributeDetails.add(expressionValue[1]);
						usedAttributeForMOInRegex.put(expressionValue[0], attributeDetails);
					}
				}
				catch(PatternSyntaxException ex){
					ex.printStackTrace();
					errorType = "InvalidRegexPattern";
				}
			}
			else errorType = "InvalidAttributeName";
		}
		else errorType = "InvalidMOType";
		return errorType;
	}

	// Method used to find if the MO matches with the discovery regex
	public Boolean doesDiscoveryPatternMatches(String moType, Map<String, String> attributeValues) {
		return doesDiscoveryPatternMatches(moType, this.regexFilter, attributeValues);
	}

	private Boolean doesDiscoveryPatternMatches(String moType, String regexPattern, Map<String, String> attributeValues) {
		boolean toReturn = false;
		try {
			if(usedAttributeForMOInRegex == null) {
				// No validated regex filter is available
				return true;
			}

			// Only MO types named in a passed condition are filtered here.
			if(usedAttributeForMOInRegex.containsKey(moType)) {

				List<String> regexKeyValue = Arrays.asList(regexPattern.trim().split(DiscoveryFiltersUtil.COMMA));
				Iterator<String> it = regexKeyValue.iterator();
				while(it.hasNext()) {
					String expression = it.next().trim();

					// A single condition builds its lookup key from its own MO type, so it can
					// only match if attributeValues holds that key.
					if (!expression.contains(DiscoveryFiltersUtil.AND_OPERATOR)
							&& !expression.contains(DiscoveryFiltersUtil.OR_OPERATOR)) {
						toReturn = doesConditionMatch(expression, attributeValues);
					}
					else {
						List<String> tokens = tokenize(expression);
						// Groups whose first condition names another MO type are skipped, not
						// counted as failures.
						if(!isOfMOType(tokens, moType)) {
							continue;
						}
						toReturn = doesGroupedExpressionMatch(tokens, attributeValues);
					}
					// Comma parts are alternatives, so the first match ends the loop.
					if(toReturn) {
						break;
					}
				}
			}
			else {
				toReturn = true; // discovery pattern is for some other MO. Discover this MO regardless.
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("DiscoveryFilters :: doesDiscoveryPatternMatches() :: Regex Filter: " + regexFilter + " :: Exception occured "
					+ "while validating the regex. Error Message: " + e.getMessage());
		}
		return toReturn;
	}

	/**
	 * Decides from the first condition token only; if that token cannot be split, or there is no
	 * condition, the result is false.
	 */
	private boolean isOfMOType(List<String> tokens, String moType) {
		for(String token : tokens) {
			if(!isCondition(token)) {
				continue;
			}
			String[] expressionValue = splitExpression(token);
			return expressionValue != null && expressionValue[0].equals(moType);
		}
		return false;
	}

	/**
	 * Condition tokens become their 1-based position. For example "[", "VM_a=x", "||", "VM_b=y",
	 * "]" with results true, false builds "( 1 || 2 )", which evaluates to true.
	 */
	private boolean doesGroupedExpressionMatch(List<String> tokens, Map<String, String> attributeValues) {
		ArrayList<Boolean> conditionValues = new ArrayList<Boolean>();
		StringBuilder criteriaPattern = new StringBuilder();
		for(String token : tokens) {
			if(isCondition(token)) {
				conditionValues.add(doesConditionMatch(token, attributeValues));
				criteriaPattern.append(" ").append(conditionValues.size()).append(" ");
			}
			else if(GROUP_OPEN.equals(token)) {
				criteriaPattern.append("(");
			}
			else if(GROUP_CLOSE.equals(token)) {
				criteriaPattern.append(")");
			}
			else {
				// Only "&&" and "||" reach this branch and are copied unchanged.
				criteriaPattern.append(token);
			}
		}
		return DiscoveryFiltersUtil.doesCriteriaPatternMatches(criteriaPattern.toString(), conditionValues);
	}

	private boolean doesConditionMatch(String condition, Map<String, String> attributeValues) {
		// Unsplittable text or a missing key gives false. String.matches must match the whole
		// value, so "web.*" matches "web01" but "web" does not.
		String[] expressionValue = splitExpression(condition);
		if(expressionValue == null) {
			return false;
		}
		String attributeKey = expressionValue[0] + DiscoveryFiltersUtil.UNDERSCORE + expressionValue[1];
		if(!attributeValues.containsKey(attributeKey)) {
			return false;
		}
		return attributeValues.get(attributeKey).matches(expressionValue[2]);
	}
}
