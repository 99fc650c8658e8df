package unnamed;

public final class ParseError extends RuntimeException {
    public ParseError(ConfigReader reader, String message) {
        // Quotes up to five characters on each side of the position, clamped to the text bounds.
        super("Parse error at line " + reader.getLine() + ", around \"" + reader.getText().substring(Math.max(0, reader.getPosition() - 5), Math.min(reader.getText().length(), reader.getPosition() + 5)) + "\". " + message);
    }
}
