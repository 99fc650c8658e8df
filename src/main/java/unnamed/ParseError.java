/*
 * Runtime exception whose message gives the reader's count as the line, followed by a window of
 * text from five characters before to five after the reader's position, clamped to the text's
 * bounds, and then the supplied message.
 */
package unnamed;

public final class ParseError extends RuntimeException {
    public ParseError(ConfigReader reader, String message) {
        super("Parse error at line " + ConfigReader.getCount(reader) + ", around \"" + ConfigReader.getText(reader).substring(Math.max(0, ConfigReader.getPosition(reader) - 5), Math.min(ConfigReader.getText(reader).length(), ConfigReader.getPosition(reader) + 5)) + "\". " + message);
    }
}
