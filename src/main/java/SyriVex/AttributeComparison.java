package SyriVex;

import java.util.Enumeration;
import org.w3c.dom.Attr;

/**
 * Performs an equality comparison. Will perform a
 * case sensitive comparison by default, unless 'ignore' or 'insensitive'
 * is specified for the case:
 *
 * <pre>
 * Syntax:
 *
 *   &lt;equals attr=&quot;&quot; value=&quot;&quot; case=&quot;&quot;/&gt;
 *
 * Where,
 *
 *   attr: The field to compare.
 *   value: The value used in the comparison.
 *   case: Indicates if comparison should be case sensitive. Values
 *         'ignore' or 'insensitive' make it case insensitive.
 * </pre>
 */
class AttributeComparison extends AbstractComparison
{

  // Default set of aliases
  static final TagName EQUALS_ALIASES = new TagName(
      "equals",
      "rsb:equals",
      "api:equals",
      "arc:equals",
      "equal");

  /** name - either 'equals' or one of its aliases */
  private String name = null;

  /**
   * Constructs <code>AttributeComparison</code> object.
   *
   * @param  node the element to read the attributes from
   */
  public AttributeComparison(ScriptNode node) throws ScriptParseException
  {
    super();
    this.element = node;
    // The name comes from whichever alias the element uses and appears in every validation
    // message.
    this.name = EQUALS_ALIASES.resolve(element);

    target = null;

    String caseValue = null;

    Enumeration<Attr> attrs = this.element.attributes.elements();
    while (attrs.hasMoreElements())
    {
      Attr attr = attrs.nextElement();

      String fieldName  = attr.getName();
      String fieldValue = attr.getValue();

      // Save the value
      if (fieldName.equalsIgnoreCase("attr"))
        attribute = new ScriptExpression(fieldValue, this.element);
      else if (fieldName.equalsIgnoreCase("action"))
        action = fieldValue;
      else if (fieldName.equalsIgnoreCase("item"))
        item = new ScriptExpression(fieldValue, this.element);
      else if (fieldName.equalsIgnoreCase("value"))
        value = new ScriptExpression(fieldValue, this.element);
      else if (fieldName.equalsIgnoreCase("case"))
        caseValue = fieldValue;
      else
        throw new ScriptParseException(this.name, "Unknown attribute " + fieldName + ".", this.element);
    }

    // Comparison is case sensitive unless case is ignore or insensitive, checked without regard to
    // letter case.
    comparison = "equals";   // case sensitive

    if (caseValue != null &&
        (caseValue.equalsIgnoreCase("ignore") ||
         caseValue.equalsIgnoreCase("insensitive")))
      comparison = "equalsignorecase";

    // attr and value are required; item and action may be left out.
    if (attribute == null || value == null )
      throw new ScriptParseException(this.name, "Attribute 'attr' and 'value' must be specified for " + this.name + ".", this.element);
  }

  /** Returns the name of this object. It either handles the 'equals' or its aliases. */
  @Override
  public String getName()
  {
    return this.name;
  }
}
