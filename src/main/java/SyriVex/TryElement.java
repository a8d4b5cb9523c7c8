/*
 * Runs a script try block. The children run in order, an error goes to each catch in turn until
 * one marks it handled, and the finally block runs afterward either way. While parsing, addChild
 * detaches catch and finally nodes, so the body loop in execute sees only the body. generate emits
 * the same structure as Java source through a JavaCodeGenerator and reports any other generator as
 * unsupported.
 */
package SyriVex;

import java.util.Enumeration;
import java.util.Vector;

public class TryElement implements ScriptElement, ContainerElement
{
	static final TagName TRY_KEYWORD = new TagName("try", "rsb:try", "api:try",
					"arc:try");

	private String name = null;

	/**
	 * CatchElement handlers, in the order they were added.
	 */
	private Vector catches;
	private ScriptNode element;

	/**
	 * At most one; a second finally is a parse error.
	 */
	private FinallyElement finallyBlock = null;

	public TryElement(ScriptNode element) throws ScriptParseException
	{
		this.element = element;
		name = TRY_KEYWORD.resolve(element);
		catches = new Vector();

		// Any attribute on the element is a parse error.
		if (element.attributes == null || element.attributes.size() == 0) {
			// all ok...
		} else {
			throw new ScriptParseException(getName(), getName() + " should not have any attributes.", this.element);
		}
	}

	@Override
	public void execute(ConfigModel cm) throws RSBException
	{
		cm.setLine(this.element.line);
		// The push and the pop in the outer finally bracket the whole block on cm, including catch
		// and finally handling.
		cm.push(this);
		try {
			try {
				for (Enumeration<?> en = this.element.getChildren().elements(); en.hasMoreElements();) {
					ScriptNode child = (ScriptNode) en.nextElement();
					ScriptElement handler = ((ScriptElement) child.handler);
					if (handler != null) {
						handler.execute(cm);
					}
				}
			} catch (RSBException rex) {
				handleError(rex, cm);
			} catch (Exception ex) {
				// Exceptions of other types are wrapped with code "system", so catches only ever
				// receive an RSBException.
				handleError(new RSBException("system", ExceptionFormatter.format(ex)), cm);
			} finally {
				if (this.finallyBlock != null) {
					this.finallyBlock.execute(cm);
				}
			}
		} catch (RSBException rex) {
			cm.reportError(this, rex);
			throw rex;
		} finally {
			cm.pop(this);
		}
	}

	private void handleError(RSBException ex, ConfigModel cm) throws RSBException
	{
		boolean handled = false;

		// Every catch runs in order with the exception set, until one reports it handled; the
		// catches after it are skipped. If none handles it, the original exception is rethrown.
		for (int i = 0; i < catches.size(); ++i) {
			CatchElement ce = (CatchElement) catches.elementAt(i);

			ce.setException(ex);
			ce.execute(cm);

			if (handled = ce.isHandled() == true) {
				break;
			}
		}

		if (!handled) {
			throw ex;
		}
	}

	@Override
	public void addChild(ScriptNode childElem) throws ScriptParseException
	{
		// Child nodes of other kinds stay in place and run as the body.
		if (childElem.handler instanceof CatchElement) {
			this.element.detachChild(childElem);
			catches.addElement(childElem.handler);
		} else if (childElem.handler instanceof FinallyElement) {
			if (finallyBlock != null) {
				throw new ScriptParseException(TagName.qualify(getName(), "script"),
								TagName.qualify(getName(), "finally") + " can not be repeated within a "
												+ TagName.qualify(getName(), "script") + " section.",
								this.element);
			} else {
				this.finallyBlock = (FinallyElement) childElem.handler;
				this.element.detachChild(childElem);
			}
		}
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void generate(CodeGenerator cg) throws RSBException
	{
		if (cg instanceof JavaCodeGenerator) {
			generateJava((JavaCodeGenerator) cg);
		} else {
			cg.writeUnsupported(getName());
		}
	}

	private void generateJava(JavaCodeGenerator generator) throws RSBException
	{
		generator.writeComment(getName()).newLine();
		generator.append("try {").newLine().indent();

		for (Enumeration<?> en = this.element.getChildren().elements(); en.hasMoreElements();) {
			ScriptNode child = (ScriptNode) en.nextElement();
			ScriptElement handler = ((ScriptElement) child.handler);
			if (handler != null) {
				handler.generate(generator);
			}
		}

		// The emitted catch turns any exception into an RSBException held in exr and sets caughtEx
		// to false. The generated catch code follows, and if caughtEx is still false, exr is
		// rethrown.
		generator.outdent().append(
						"} catch(Exception ex) {").newLine().indent();
		String exr = generator.declareVariable("exr");
		generator.append(
						"RSBException " + exr + " = null").endStatement();
		generator.append(
						"if (ex instanceof RSBException) " + exr + " = (RSBException) ex").endStatement();
		generator.append(
						"else " + exr + " = new RSBException(\"system\",ex./*@*/getMessage()/*@*//*#Message#*/)")
						.endStatement()
						.newLine();

		generator.append("boolean ").append(generator.declareVariable("caughtEx")).append(" = false").endStatement();
		if (catches.size() > 0) {
			for (int i = 0; i < catches.size(); ++i) {
				CatchElement ce = (CatchElement) catches.elementAt(i);
				ce.generate(generator);
			}
		}

		generator.append("if(!").append(generator.variableName("caughtEx")).append(") throw ").append(generator.variableName("exr")).endStatement();
		// Both names are released only after the rethrow line has used them.
		generator.releaseVariable("caughtEx");
		generator.releaseVariable("exr");
		// The finally section is emitted even when it has no block, so the generated try always
		// ends with a finally.
		generator.outdent().append("} finally {").newLine().indent();
		if (finallyBlock != null) {
			finallyBlock.generate(generator);
		}
		generator.outdent().append("}").newLine();
	}
}
