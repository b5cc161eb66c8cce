/*
 * Holds the separators, operator strings and status values shared by the discovery filter code, a
 * bracket-nesting check, and a wrapper that evaluates criteria patterns without throwing.
 */
package com.calvodex.eum.DiscoveryFilters.util;

import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.Stack;

public class DiscoveryFiltersUtil {

	/**
	 * Some generic Util for Discovery Filters
	 */

	public static final String COMMA = ",";
	public static final String EQUAL = "=";
	public static final String UNDERSCORE = "_";
	public static final String OR_OPERATOR = "||";
	public static final String AND_OPERATOR = "&&";

	/**
	 * Values isValidRegexPattern puts under its Status key.
	 */
	public static final String REGEX_VALIDATION_PASSED = "passed";
	public static final String REGEX_VALIDATION_FAILED = "failed";

	public static final String VM = "VIRTUALMACHINE";
	public static final String CONTAINERS = "CONTAINER";
	public static final String IS = "INTEGRATIONSERVER";
	
	public enum RabbitMQDiscoveryAttributes {
		QUEUE,EXCHANGE,CONNECTION,CHANNEL;
	}
	
	/**
	 * Checks that [], () and {} nest correctly and ignores every other character; "[a(b]" is false
	 * because "]" pops "(".
	 */
	public static boolean isBalancedParenthesies(String expression) {
		Stack<Character> stack = new Stack<Character>();
		for(char character: expression.toCharArray()){
			if(character == '[' || character == '(' || character == '{') stack.push(character);
			else if (character == ']'){
				if (stack.isEmpty() || (stack.pop() != '[')){
					return false;
				}
			}
			else if (character == ')'){
				if (stack.isEmpty() || (stack.pop() != '(')){
					return false;
				}
			}
			else if (character == '}'){
				if (stack.isEmpty() || (stack.pop() != '{')){
					return false;
				}
			}
		}
		return stack.isEmpty();
	}

	/**
	 * Any exception from the evaluator, such as one for an out-of-range condition number, is
	 * logged and the criteria count as not matched.
	 */
	public static boolean doesCriteriaPatternMatches(String criteriaPattern, ArrayList<Boolean> conditionValue){
		try {
			return DiscoveryFiltersCriteriaEvaluator.evaluate(criteriaPattern, conditionValue);
		}
		catch(Exception ex){
			ex.printStackTrace();
			EUMLog.log("DiscoveryFiltersUtil :: doesCriteriaPatternMatches() :: "
					+ "Criteria pattern: " + criteriaPattern + " :: "
					+ ex.getMessage());
		}
		return false;
	}
}
