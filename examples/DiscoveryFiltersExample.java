/*
 * Builds a DiscoveryFilters from the command line, prints the status and message that its
 * validation returns, then prints whether one MO of the given type passes the filter. Every
 * argument after the third becomes one entry of the attribute map that the match runs against.
 */
import com.calvodex.eum.DiscoveryFilters.framework.DiscoveryFilters;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Validates a discovery filter, then tells whether one MO passes it.
 * Usage: FILTER KEYS MOTYPE [KEY=VALUE ...], with KEYS comma-separated, such as VM_host_name,VM_os.
 */
public class DiscoveryFiltersExample {

	public static void main(String[] args) {
		if(args.length < 3) {
			System.err.println("Usage: DiscoveryFiltersExample FILTER KEYS MOTYPE [KEY=VALUE ...]");
			System.exit(2);
		}
		Map<String, String> attributeValues = new HashMap<String, String>();
		for(int index = 3; index < args.length; index++) {
			// The limit of 2 keeps any later '=' in the value, so VM_os=a=b gives key VM_os and
			// value a=b, and a bare KEY maps to an empty string.
			String[] attribute = args[index].split("=", 2);
			attributeValues.put(attribute[0], attribute.length > 1 ? attribute[1] : "");
		}

		DiscoveryFilters discoveryFilters = new DiscoveryFilters(args[0], Arrays.asList(args[1].split(",")));
		// Validation runs before the match because the tests show that a filter never validated
		// lets every MO through.
		Properties result = discoveryFilters.isValidRegexPattern();
		System.out.println("Status: " + result.getProperty("Status"));
		System.out.println("ErrorMessage: " + result.getProperty("ErrorMessage"));
		System.out.println("Matches: " + discoveryFilters.doesDiscoveryPatternMatches(args[2], attributeValues));
	}
}
