/*
 * Represents a SQL statement that carries only a label. It is built either from a given name or by
 * reading the token after the current one from a token stream and then passing the stream to
 * ExpressionParser. Validation does nothing, and cloning copies the base state plus the label.
 */
package SyriVex;

public class NamedResource extends SqlStatement
{
   private String label;

   public NamedResource(String labelName, StatementContext sc)
   {
      super(sc);
      this.label = labelName;
   }

   public NamedResource(TokenStream ts, StatementContext sc) throws Exception
   {
      super(sc);
      ts.next(); // skip the current token; the label follows it
      this.label = ts.next().text;

      ExpressionParser.parse(this, ts);
   }

   private NamedResource(StatementContext sc)
   {
      super(sc);
   }

   public String getLabel()
   {
      return this.label;
   }

   @Override
   public void validate(VisitorContext vc) throws Exception
   {
      return;
   }

   @Override
   public Object clone()
   {
      NamedResource r = new NamedResource(null);
      r.copyFrom(this);
      return r;
   }

   @Override
   protected void copyFrom(SqlStatement stmt)
   {
      super.copyFrom(stmt);
      this.label = ((NamedResource)stmt).label;
   }

}
