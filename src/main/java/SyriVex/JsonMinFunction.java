package SyriVex;

import java.sql.Types;

public class JsonMinFunction extends ScalarFunction {
	public static final String FUNCTION_NAME = "JSON_MIN";
	public static final String WILDCARD = "[x]";
	
	public JsonMinFunction() {
		// The constructor registers JSON_MIN, which takes 1 to 8 arguments, with a numeric result.
		super(FUNCTION_NAME, 8, 1, Types.NUMERIC);
	}

	@Override
	public Object evaluate(QueryContext context, Object[] args) throws Exception {
		JsonNode node = null;
		// Take the first argument as the JSON node if it is one
		validateArgs(args);
		String[] arguments = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			// Only the first argument can be a JSON node; every other argument is converted to
			// text.
			if (i == 0 && arg instanceof JsonNode) {
				node = (JsonNode) arg;
			} else {
				arguments[i] = PlatformUtil.toText(arg, null);	
			}
		}
		
		if (node != null) {
			// With a node present, the second argument is the path; a call with only a node passes
			// a null path to normalize.
			String relativePath = PathUtil.normalize(arguments.length > 1 ? arguments[1] : null);
			try {
				return evaluateValue(node, relativePath);
			} catch (Exception ex) {
				SessionContext sc = context.getContext();
				if (sc != null) {
					Logger log = sc.getLogger();
					if (log != null) {
						log.log(
							3, 
							"[2|Q-Id]\t[FUNC|Errmsg] ", 
							MessageFormatter.format("{0}: {1}", 
							(Object[]) new String[]{JsonMinFunction.FUNCTION_NAME, ExceptionFormatter.format(ex)})
						);
					}
				}
			}
			// Evaluation errors are logged and returned as SQL NULL.
			return null;
		}
		
		// Without a node, the result is the numeric minimum of the non-blank arguments, or null if
		// all of them are blank.
		Double min = null;
		for (String value : arguments) {
			if (PlatformUtil.isBlank(value)) {
				continue;
			}
			try {
				double d = PlatformUtil.toDouble(value, 0.0);
				if (min == null) {
					min = d;
				} else if (d < min) {
					min = d;
				}
			} catch (Exception ex) {
				throw LicenseExceptionFactory.create("Function", LicenseExceptionFactory.create("The value {0} is not a numeric.", new Object[] { value }), new Object[0]);
			}
		}
		return min;
	}

	private static Double evaluateValue(JsonNode node, String normalizedPath) throws Exception {
		Double min = (Double)findMinValue(node, normalizedPath); // null if no value was found
		// A path that matches no numeric value yields null, as in the non-node branch.
		if (min == null) {
			return null;
		} else {
			return min.doubleValue();
		}
	}
	
	private static Object findMinValue(JsonNode node, String path) throws Exception {
		if (!path.contains(WILDCARD)) {
			if (!node.exists(path)) {
				return null;
			}
			node.select(path);
			if (PlatformUtil.isNumber(node.getValue())) {
				return PlatformUtil.toDouble(node.getValue(), 0.0);
			}
			return null;
		}
		
		Double min = null;
		
		// Expand the wildcard into each array index
		// Only the first "[x]" is expanded here; the recursion handles any later ones. For
		// example, "a[x].b" over 3 elements checks "a[0].b", "a[1].b" and "a[2].b".
		int idx = path.indexOf(WILDCARD);
		String before = path.substring(0, idx);
		String after = path.substring(idx + WILDCARD.length(), path.length());
		// select moves the shared node, so size gives the length of the array before the loop.
		node.select(before);
		int cnt = node.size();
		for (int i = 0; i < cnt; i++) {
			StringBuilder sb = new StringBuilder();
			sb.append(before);
			sb.append("[");
			sb.append(i);
			sb.append("]");
			sb.append(after);
			String elementPath = sb.toString();
			
			Object retval = findMinValue(node, elementPath);
			
			if (retval == null) {
				continue; // to check next
			}
			if (min == null) {
				min = (Double)retval;
			} else {
				if (((Double)retval).doubleValue() < min.doubleValue()) {
					min = (Double)retval;
				}
			}
		}
		return min;
	}

}
