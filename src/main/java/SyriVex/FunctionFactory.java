package SyriVex;

/**
 * Subclasses supply build; name, description and context are set beforehand through the setters.
 */
abstract class FunctionFactory {

  protected String name;
  protected SessionContext context;
  protected String description;

  public abstract PlanNode build() throws Exception;

  public void setContext(SessionContext context) {
    this.context = context;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }
  
}
