/*
 * Evaluates a boolean criteria pattern such as "( 1 || 2 ) && 3", where each number selects a
 * 1-based entry in a list of condition results. It scans the text once with a value stack and an
 * operator stack, tracking whether an operand or an operator is due next. && (or AND) binds
 * tighter than || (or OR). A malformed pattern, an out-of-range number or a null result throws
 * IllegalArgumentException instead of returning.
 */
package com.calvodex.eum.DiscoveryFilters.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public final class DiscoveryFiltersCriteriaEvaluator {
	private static final int MAX_PATTERN_LENGTH = 4000;

	private DiscoveryFiltersCriteriaEvaluator() {
	}

	public static boolean evaluate(String pattern, List<Boolean> conditions) {
		if (conditions == null || conditions.isEmpty()) {
			throw new IllegalArgumentException("Missing condition results");
		}
		if (pattern == null || pattern.isEmpty() || pattern.length() > MAX_PATTERN_LENGTH) {
			throw new IllegalArgumentException("Missing or oversized criteria pattern");
		}

		Deque<Boolean> values = new ArrayDeque<Boolean>();
		Deque<Character> operators = new ArrayDeque<Character>();
		// True where a number or "(" must come next, false where an operator or ")" must.
		boolean expectOperand = true;
		int position = 0;

		while (position < pattern.length()) {
			char token = pattern.charAt(position);
			if (Character.isWhitespace(token)) {
				position++;
				continue;
			}

			if (expectOperand) {
				if (token == '(') {
					operators.push(token);
					position++;
				}
				else if (token >= '0' && token <= '9') {
					// The number is compared with the list size after each digit, so it cannot
					// overflow a long; with three results, "12" is rejected as soon as its second
					// digit is read.
					long number = 0;
					while (position < pattern.length()) {
						token = pattern.charAt(position);
						if (token < '0' || token > '9') {
							break;
						}
						number = number * 10 + token - '0';
						if (number > conditions.size()) {
							throw new IllegalArgumentException("Condition number is out of range");
						}
						position++;
					}
					// Catches "0" and "00", which pass the range check.
					if (number < 1) {
						throw new IllegalArgumentException("Condition numbers start at one");
					}
					Boolean value = conditions.get((int) number - 1);
					if (value == null) {
						throw new IllegalArgumentException("Missing condition result");
					}
					values.push(value);
					expectOperand = false;
				}
				else {
					throw new IllegalArgumentException("Expected a condition number");
				}
			}
			else if (token == ')') {
				// Reduces everything back to the nearest "(" and then discards it, so the group
				// leaves one value.
				while (!operators.isEmpty() && operators.peek() != '(') {
					apply(values, operators.pop());
				}
				if (operators.isEmpty()) {
					throw new IllegalArgumentException("Unmatched closing parenthesis");
				}
				operators.pop();
				position++;
			}
			else {
				char operator;
				if (pattern.startsWith("&&", position)) {
					operator = '&';
					position += 2;
				}
				else if (pattern.startsWith("||", position)) {
					operator = '|';
					position += 2;
				}
				else if (pattern.startsWith("AND", position)) {
					operator = '&';
					position += 3;
				}
				else if (pattern.startsWith("OR", position)) {
					operator = '|';
					position += 2;
				}
				else {
					throw new IllegalArgumentException("Expected an operator or a closing parenthesis");
				}

				// Pending operators of equal or higher precedence are applied first. For "1 || 2
				// && 3" with true, false, false, the "&&" does not pop "||"; at the end "&&" gives
				// false and "||" gives true.
				while (!operators.isEmpty()
						&& operators.peek() != '('
						&& (operator == '|' || operators.peek() == '&')) {
					apply(values, operators.pop());
				}
				operators.push(operator);
				expectOperand = true;
			}
		}

		// Also true for a pattern of only whitespace, or one ending in an operator.
		if (expectOperand) {
			throw new IllegalArgumentException("Incomplete criteria pattern");
		}
		while (!operators.isEmpty()) {
			char operator = operators.pop();
			if (operator == '(') {
				throw new IllegalArgumentException("Unmatched opening parenthesis");
			}
			apply(values, operator);
		}
		if (values.size() != 1) {
			throw new IllegalArgumentException("Invalid criteria pattern");
		}
		return values.pop();
	}

	private static void apply(Deque<Boolean> values, char operator) {
		if (values.size() < 2) {
			throw new IllegalArgumentException("Missing condition operand");
		}
		boolean right = values.pop();
		// Pops the right operand first; both operands are already computed, so nothing is
		// short-circuited.
		boolean left = values.pop();
		values.push(operator == '&' ? left && right : left || right);
	}
}
