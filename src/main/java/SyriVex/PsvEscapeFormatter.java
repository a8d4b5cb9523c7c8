/*
 * Formatter that describes itself as the psvescape attribute formatter, and that formats a value
 * by returning PlatformUtil.escapePsv applied to the value alone.
 */
package SyriVex;

public class PsvEscapeFormatter extends FormatterBase implements FormatterWithUsage
{
	@Override
	public String getInfo()
	{
		return "<rsb:info title='[rss:attr | psvescape()]' desc='Converts the attribute value to a PSV-escaped, single-line string.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><output desc='A PSV-escaped version of the attribute value.'/></rsb:info>";
	}
	
	@Override
	public String formatValue(String value, String[] args) throws SqlException
	{
		return PlatformUtil.escapePsv(value);
	}
}
