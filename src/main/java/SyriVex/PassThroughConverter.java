/*
 * Returns every value unchanged and ignores the converter context.
 */
package SyriVex;

class PassThroughConverter implements ValueConverter {

  @Override
  public Object apply(Object value, ConverterContext context) throws Exception {
    return value;
  }

}
