/*
 * Supplies the THIS_WEEK bounds as GMT-formatted datetime literals at midnight.
 */
package SyriVex;

class ThisWeekDateRange extends DateRangeFunction
{
	public ThisWeekDateRange(ServiceRequest si)
	{
		super(si);
	}

	@Override
	public String getName()
	{
		return "THIS_WEEK";
	}

	@Override
	public LiteralExpression getStartOfWeek()
	{
		DateTimeValue today = new DateTimeValue();
		// Subtracting the day-of-week index moves back to the first day of the week; for example,
		// index 3 goes back 3 days.
		today.addDays(-1 * today.getDayOfWeek());
		DateTimeValue weekBeginning = new DateTimeValue(today.getYear(), today.getMonth(), today.getDay(), 0, 0, 0);
		return new LiteralExpression(DataType.DATETIME, properties.getGmtDateFormat().format(weekBeginning));
	}

	@Override
	public LiteralExpression getEndOfWeek()
	{
		DateTimeValue today = new DateTimeValue();
		// This adds 7 minus the index, so the end bound is exactly 7 days after the start bound,
		// at midnight.
		today.addDays(7 - today.getDayOfWeek());
		DateTimeValue weekEnd = new DateTimeValue(today.getYear(), today.getMonth(), today.getDay(), 0, 0, 0);
		return new LiteralExpression(DataType.DATETIME, properties.getGmtDateFormat().format(weekEnd));
	}
}
