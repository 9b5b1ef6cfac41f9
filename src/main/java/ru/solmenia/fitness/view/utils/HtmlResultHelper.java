/*
 * Assembles an HTML page by appending fragments to one StringBuilder in call order. The
 * constructor opens html, a head with a UTF-8 meta tag, and body, and end closes body and html.
 * Nothing checks that start and end calls pair up, and getHtml returns whatever has been appended
 * so far, closed or not.
 */
package ru.solmenia.fitness.view.utils;

public class HtmlResultHelper {
	StringBuilder html = new StringBuilder();

	public HtmlResultHelper() {
		html.append("<html>");
		html.append("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /></head>");
		html.append("<body>");
	}

	public void addLine() {
		html.append("<br />");
	}

	public void addText(double d) {
		html.append(d);
	}

	public void addText(int d) {
		html.append(d);
	}

	/**
	 * Appends the string verbatim; a null name appends the text null.
	 */
	public void addText(String name) {
		html.append(name);
	}

	public void end() {
		html.append("</body></html>");
	}

	public void endBold() {
		html.append("</b>");
	}

	public void endColumn() {
		html.append("</td>");
	}

	public void endHeaderColumn() {
		html.append("</th>");
	}

	public void endRow() {
		html.append("</tr>");
	}

	public void endTable() {
		html.append("</table>");
	}

	public String getHtml() {
		return html.toString();

	}

	public void startBold() {
		html.append("<b>");
	}

	public void startColumn() {
		html.append("<td>");
	}

	public void startHeaderColumn() {
		html.append("<th>");
	}

	public void startRow() {
		html.append("<tr>");
	}

	public void startTable() {
		// Every table gets a one-pixel border, collapsed spacing and four-pixel padding.
		html.append("<table border='1' cellspacing='0' cellpadding='4'>");
	}

}
