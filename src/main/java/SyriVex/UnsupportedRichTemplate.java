/*
 * Implements RichTemplate for an edition without the feature: the constructor, load and both open
 * overloads throw SqlException with one shared message.
 */
package SyriVex;

import java.io.InputStream;

/**
 * RichTemplate that is not supported in this edition.
 */
class UnsupportedRichTemplate implements RichTemplate {

	public UnsupportedRichTemplate(String name, String mode) throws SqlException {
		throw new SqlException("rsb:rich_template", "Not supported in this edition.");
	}

	@Override
	public TemplateResult getTemplate() {
		// Returns null instead of throwing, though no instance can be built because the
		// constructor always throws.
		return null;
	}

	@Override
	public void load(ConfigModel config) throws SqlException {
		throw new SqlException("rsb:rich_template", "Not supported in this edition.");
	}

	public void open() throws SqlException {
		throw new SqlException("rsb:rich_template", "Not supported in this edition.");
	}

	public void open(InputStream is) throws SqlException {
		throw new SqlException("rsb:rich_template", "Not supported in this edition.");
	}
}
