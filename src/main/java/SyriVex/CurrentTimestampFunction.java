/*
 * Evaluates a SQL CURRENT_TIMESTAMP call that takes no arguments by delegating to a shared
 * FunctionHelper.
 */
package SyriVex;

public class CurrentTimestampFunction extends BaseFunction implements Evaluable {

  private final static FunctionHelper timestampFunction = new FunctionHelper();

  @Override
  public String describe() {
    return "<rsb:info title='CURRENT_TIMESTAMP()' desc='Returns the current time stamp of the database system as a datetime value. This value is equal to GETDATE and SYSDATETIME.'>" +
             "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string /><output desc='Returns the current system time stamp as a datetime value.' xs:type='datetime'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws SqlException {
    // Any argument at all is rejected before the helper runs.
    if (args.length > 0) {
      throw LicenseExceptionFactory.create("Function", "No parameters are accepted.", new Object[0]);
    }
    // One static helper serves every instance; it gets an empty first argument and no further
    // ones.
    return timestampFunction.timestamp("", new String[0]);
  }
}
