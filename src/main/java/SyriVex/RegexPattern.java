/*
 * Wraps java.util.regex.Pattern. The constructor turns a small bit set of options into Pattern
 * flags, and the class offers whole-input matching, a RegexMatcher wrapper and a static
 * replacement of the first match.
 */
package SyriVex;

import java.util.regex.Pattern;

class RegexPattern
{
	private int flags = 0;
	private java.util.regex.Pattern pattern = null;

	public RegexPattern(String pattern)
	{
		this(pattern, 0);
	}

	// option bits: 1 = single line, 2 = multi line (only without 1), 4 = ignore case
	public RegexPattern(String pattern, int flags)
	{
		this.flags = 0;
		// Example: flags 7 becomes DOTALL plus CASE_INSENSITIVE. MULTILINE is dropped because bit
		// 1 is set.
		if ((flags & 1) == 1)
		{
			this.flags |= java.util.regex.Pattern.DOTALL;
		}
		else if ((flags & 2) == 2)
		{
			this.flags |= java.util.regex.Pattern.MULTILINE;
		}

		if ((flags & 4) == 4)
		{
			this.flags |= java.util.regex.Pattern.CASE_INSENSITIVE;
		}

		// An invalid pattern throws PatternSyntaxException here, in the constructor.
		this.pattern = java.util.regex.Pattern.compile(pattern, this.flags);
	}

	public boolean matches(String input)
	{
		// The whole input must match, so pattern "b" against "abc" returns false.
		return pattern.matcher(input).matches();
	}

	public RegexMatcher matcher(String input)
	{
		return new RegexMatcher(input, pattern.matcher(input));
	}

	public static String replaceFirstMatch(String replaceInput, String pattern,
			String replacement)
	{
		RegexPattern p = new RegexPattern(pattern, 0);
		RegexMatcher m = p.matcher(replaceInput);
		// With no match, the input string itself is returned unchanged.
		if (!m.find())
		{
			return replaceInput;
		}

		return m.replace(replacement);
	}
}
