/*
 * Lists formatters as output items. execute loads a FormatterRegistry either from all configured
 * sources or from one assembly path, then writes the attribute, item and feed formatters chosen by
 * the type input. Each formatter is instantiated to get its usage text. A FormatterDescriptor
 * parses that text into a description, groups, inputs and outputs, which become output values
 * before the item is pushed.
 */
package SyriVex;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class FormatterListOperation implements SqlFunction {

	private String type;

	@Override
	public String getDescription() {
		// Self-describing metadata that names the accepted inputs and the outputs produced; names
		// ending in '#' mark the indexed input-parameter outputs.
		return "<rsb:info desc='Lists the formatters, and their usage information if available.'>"
			+ "<ns prefix='rsb' name='http://www.rssbus.com/ns?RsbOps/v2/'/>"
			+ "<input name=assembly desc='The name of the assembly to probe for formatters.'/>"
			+ "<input name=mask desc='The pattern to use to list formatters.' default='*'/>"
			+ "<input name=type desc='The type of formatters to list.' values='attribute, item, feed, all' default='all'/>"
			+ "<output name=rsb:name desc='The name of the formatter.'/>"
			+ "<output name=rsb:shortname desc='An alias for the formatter if available.'/>"
			+ "<output name=rsb:type desc='The type of the formatter.'/>"
			+ "<output name=rsb:description desc='Brief description of what the formatter does.'/>"
			+ "<output name=rsb:output desc='The output of the formatter.'/>"
			+ "<output name=rsb:module desc='The module name of the formatter.'/>"
			+ "<output name=rsb:library desc='The library that contains the formatter.'/>"
			+ "<output name=rsb:input_name# desc='The name of the input parameter.'/>"
			+ "<output name=rsb:input_desc# desc='A short description of the input parameter.'/>"
			+ "<output name=rsb:input_required# desc='Whether the input parameter is required or not.'/>"
			+ "</rsb:info>";
	}

	@Override
	public void execute(ExecutionContext context) throws SqlException {
		ConfigModel config = ((RequestContext)context).getConfig();
		context.getInput("mask");
		String assembly = context.getInput("assembly");

		type = context.getInput("type");

		// load the formatters
		FormatterRegistry reg = new FormatterRegistry();

		// An absent or empty assembly loads every formatter from the configuration; otherwise the
		// name is first resolved to a file path.
		if (assembly == null || assembly.length() == 0) {
			reg.loadAll(config, true);
		}
		else {
			assembly = FormatterRegistry.resolveAssemblyPath(config, assembly);
			reg.load(new File(assembly));
		}

		// Type "all" writes the three lists in turn; a value matching none of the four writes
		// nothing.
		if (type.equals("all") || type.equals("attribute")) {
			writeFormatters(context, reg.getAttributeFormatters());
		}

		if (type.equals("all") || type.equals("item")) {
			writeFormatters(context, reg.getItemFormatters());
		}

		if (type.equals("all") || type.equals("feed")) {
			writeFormatters(context, reg.getFeedFormatters());
		}
	}

	private void writeFormatters(ExecutionContext context, FormatterInfo[] list) throws SqlException {
		// Tracks class names already written in this call, so a class listed twice in one list
		// yields one item; each list gets a fresh set, so the same class can appear again under
		// another type.
		Hashtable writtenNames = new Hashtable();

		for (int j = 0; j < list.length; j++) {
			String className = list[j].getClassName();

			if (!writtenNames.containsKey(className)) {
				writtenNames.put(className, "");

				String usage = getFormatterInfo(list[j]);
				FormatterDescriptor descriptor = new FormatterDescriptor(null, list[j].getClassName());

				descriptor.parse(usage);

				context.setOutput("rsb:name", className);
				context.setOutput("rsb:shortname", list[j].getShortName());
				context.setOutput("rsb:description", descriptor.getDescription());
				context.setOutput("rsb:usage", descriptor.usage);

				if (descriptor.getGroups().size() > 0) {
					context.setOutput("rsb:group", (String)descriptor.getGroups().elementAt(0));
				}

				context.setOutput("rsb:type", list[j].getType());

				Vector inputs = descriptor.getInputs();

				// Parameter fields are indexed by position, so input 0 goes to index 0 of
				// rsb:input_name, rsb:input_desc and rsb:input_required.
				for (int i = 0; i < inputs.size(); i++) {
					FormatterParameter parameter = (FormatterParameter)inputs.elementAt(i);

					context.setIndexedOutput("rsb:input_name", parameter.name, i);
					context.setIndexedOutput("rsb:input_desc", parameter.description, i);
					context.setIndexedOutput("rsb:input_required", "" + parameter.required, i);
				}

				Vector outputs = descriptor.getOutputs();

				for (int i = 0; i < outputs.size(); i++) {
					FormatterParameter parameter = (FormatterParameter)outputs.elementAt(i);

					context.setOutput("rsb:output", parameter.description);
				}

				context.setOutput("rsb:library", list[j].getLibrary());
				context.setOutput("rsb:module", list[j].getModule());

				// The pushed item is named by the usage text, or by "Formatter " plus the class
				// name when the usage is empty.
				if (descriptor.usage.length() <= 0) {
					context.pushItem("Formatter " + className, null);
				}
				else {
					context.pushItem(descriptor.usage, null);
				}
			}
		}
	}

	private String getFormatterInfo(FormatterInfo info) throws SqlException {
		Object obj = null;

		try {
			obj = ClassLoaderUtils.createInstance(info.getFormatterClass());

			// The kind decides which interface supplies the text: 2 and 4 call getInfo on
			// different interfaces, and 3 calls getDescription; any other kind falls through to
			// the invalid-type error.
			switch (info.getKind()) {
				case 2: {
					return ((FormatterWithUsage)obj).getInfo();
				}
				case 3: {
					return ((FormatterWithDescription)obj).getDescription();
				}
				case 4: {
					return ((FormatterWithName)obj).getInfo();
				}
				default: {
					break;
				}
			}
		}
		catch (Throwable e) {
			// Anything thrown while creating or casting the instance, including a kind that does
			// not match the class's interface, is reported as a load failure for that class.
			throw new SqlException("rsb:getinfo", "Could not load operation " + info.getClassName());
		}

		throw new SqlException("rsb:getinfo", "Invalid formatter type");
	}
}
