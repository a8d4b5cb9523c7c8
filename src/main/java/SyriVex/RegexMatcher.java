package SyriVex;

/**
 * A search of one input for a RegexPattern.
 */
class RegexMatcher
{
	private final String input;
	private final java.util.regex.Matcher matcher;

	public RegexMatcher(String input, java.util.regex.Matcher matcher)
	{
		this.input = input;
		this.matcher = matcher;
	}

	/**
	 * Finds the next match.
	 */
	public boolean find()
	{
		return matcher.find();
	}

	/**
	 * The input with the match last found replaced by the replacement text, taken as it is.
	 */
	public String replace(String replacement)
	{
		// Only valid after find() returned true. The replacement is not scanned for $ or \ as
		// Matcher.replaceFirst would scan it.
		return input.substring(0, matcher.start()) + replacement + input.substring(matcher.end());
	}
}
