/*
 * Builds an XML document in memory and writes it to a file in one step. openTag and openAttrTag
 * push tag names on a stack, so closeTag closes the innermost open tag. writeElement adds a
 * complete element with escaped text. Tag names and attribute values are written exactly as given.
 * Nothing reaches disk until save, which adds an XML declaration and overwrites the file.
 */
package dk.cyvatec.JavaTunes;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Stack;

import dk.cyvatec.common.Log;
import dk.cyvatec.common.StringUtils;

final class XmlWriter {
	StringBuffer xml = new StringBuffer(16384);
	Stack openTags = new Stack();

	public XmlWriter() {

	}

	public final void openAttrTag(String tagName, String name, String value) {
		xml.append("<" + tagName + " " + name + "=\"" + value + "\">\n");
		// Each open needs exactly one matching closeTag; closing more tags than were opened makes
		// pop throw EmptyStackException.
		openTags.push(tagName);
	}

	public final void openTag(String tagName) {
		xml.append("<" + tagName + ">\n");
		openTags.push(tagName);
	}

	public final void closeTag() {
		String tagName = (String)openTags.pop();
		xml.append("</" + tagName + ">\n");
	}

	public final void writeElement(String tagName, String data) {
		xml.append("<");
		xml.append(tagName);
		xml.append(">");
		xml.append(escape(data));
		xml.append("</");
		xml.append(tagName);
		xml.append(">\n");
	}

	/**
	 * Angle brackets become spaces, & becomes &amp; and newlines become ". "; null gives an empty
	 * string. Example: "a<b&c" becomes "a b&amp;c".
	 */
	private static String escape(String str) {
		String result;

		if (str == null) {
			result = "";
		} else {
			result = str.replace('>', ' ');
			result = result.replace('<', ' ');
			result = StringUtils.replaceAll(result, "&", "&amp;");
			result = StringUtils.replaceAll(result, "\n", ". ");
		}
		return result;
	}

	/**
	 * Errors are logged, not rethrown, and the writer is closed even when a write fails. The
	 * buffer is kept, so a second save writes the same content again.
	 */
	public final void save(String xmlFileName) {
		try {
			OutputStreamWriter out;
			out = new OutputStreamWriter(new FileOutputStream(xmlFileName, false), "UTF-8");
			try {
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				out.write(xml.toString());
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}
}
