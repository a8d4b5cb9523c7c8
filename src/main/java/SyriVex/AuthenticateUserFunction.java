/*
 * Logs a user in through the servlet container, using the username and password inputs of the
 * calling SQL context.
 */
package SyriVex;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticateUserFunction implements SqlFunction {

  @Override
  public String getDescription() {
    // The descriptor declares both inputs as required, and they are the two names execute reads.
    return "<rsb:info desc='This authenticates a given user in the request.'>" +
             "<ns prefix='rsb' name='http://www.vendor.example/ns?RsbOps/v2/'/>" +
             "<input name='username' desc='The user name to authenticate.' required='true' />" +
             "<input name='password' desc='The user password to authenticate.' required='true' /></rsb:info>";
  }

  @Override
  public void execute(ExecutionContext context) throws SqlException {
    try {
      HttpServletRequest request = (HttpServletRequest)((ServletWrapper)context.getObject("http.service")).getRequest();
      HttpServletResponse response = (HttpServletResponse)((ServletWrapper)context.getObject("http.service")).getResponse();
      request.login(context.getInput("username"), context.getInput("password"));
    } catch (Exception e) {
      // Any failure, including a failed cast of the "http.service" object or a rejected login,
      // becomes an rsbAuthenticateUser SqlException carrying the original message.
      throw new SqlException("rsbAuthenticateUser", e.getMessage());
    }
  }
}
