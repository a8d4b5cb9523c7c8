/*
 * Serializes an export model's table tree to a file as a two-byte header followed by the root
 * table, written recursively. Each table is written as name, namespace, kind, field count, its
 * fields and flags, then each child in sibling order, which gives a depth-first pre-order stream.
 * Strings are length-prefixed byte runs, and integers use StringUtils.intToBytes.
 */
package SyriVex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class BinaryFileWriter {
	public void save(ExportModel model, String path) throws ApiException {
		OutputStream out = null;

		try {
			out = new BufferedOutputStream(new FileOutputStream(new File(path)));

			// write the header
			writeHeader(out);

			// write the schema
			writeTable(out, model.rootTable);
		}
		catch (Exception ex) {
			throw new ApiException(ex);
		}
		finally {
			// Close failures are wrapped as well, so save reports any write or close error as an
			// ApiException.
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException ex) {
					throw new ApiException(ex);
				}
			}
		}
	}

	private void writeHeader(OutputStream out) throws IOException {
		byte[] b = { 0x07, 0x02 };

		out.write(b, 0, b.length);
	}

	private void writeTable(OutputStream out, ExportTable t) throws IOException {
		writeString(out, t.getName());
		writeString(out, t.getNamespace());
		writeString(out, t.kind.toString());


		writeInt(out, t.fields.size());

		for (int i = 0; i < t.fields.size(); i++) {
			writeField(out, t.fields.get(i));
		}

		writeInt(out, t.getFlags());

		ExportTable child = t.getFirstChild();

		while (child != null) {
			writeTable(out, child);
			child = child.getNextSibling();
		}
	}

	private void writeField(OutputStream out, ExportField f) throws IOException {
		String ns = f.getPrefix();

		// A non-empty prefix is joined to the local name with a colon, as in "ns:item"; otherwise
		// only the local name is written.
		if (ns != null && ns.length() > 0) {
			writeString(out, ns + ':' + f.getLocalName());
		}
		else {
			writeString(out, f.getLocalName());
		}

		writeInt(out, f.getType());
		writeString(out, f.getValue());
	}

	private void writeString(OutputStream out, String str) throws IOException {
		// Null and empty strings both become a zero length with no bytes after it, so a reader
		// cannot tell them apart.
		if (str == null || str.length() == 0) {
			writeInt(out, 0);
			return;
		}

		byte[] b = StringUtils.toBytes(str);

		// write the length of the string in bytes
		writeInt(out, b.length);

		// write the string
		out.write(b, 0, b.length);
	}

	private void writeInt(OutputStream out, int i) throws IOException {
		byte[] b = StringUtils.intToBytes(i);

		out.write(b, 0, b.length);
	}
}
