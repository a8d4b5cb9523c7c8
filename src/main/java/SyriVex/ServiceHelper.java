package SyriVex;

/**
 * The helper a ServiceRequest makes for the work around its statements (see createHelper).
 */
public class ServiceHelper
{
}
