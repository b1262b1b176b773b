package inf.compilers;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.regex.Pattern;

/**
 * Splits a character stream into tokens: a run of white space, a comment from ';' to the end of
 * the line, a single bracket, or a run of any other characters. A token type matches a token only
 * as a whole, so ":action" does not match ":actions". Parse errors carry the line number of the
 * token at hand as their error offset.
 */
public class LexicalAnalyzer {

	/**
	 * A kind of token, given by a regular expression that the whole token must match.
	 */
	public static class TokenType {

		private final Pattern pattern;

		private TokenType(String regex) {
			pattern = Pattern.compile(regex);
		}

		public String toString() {
			return pattern.pattern();
		}
	}

	public static TokenType createTokenType(String regex) {
		return new TokenType(regex);
	}

	private final int maxTokLen;
	private Reader input;
	/** The first character not yet in a token, or -1 at the end of the input. */
	private int ahead;
	/** The next token, or null at the end of the input. */
	private String token;
	private int tokenLine;
	private int line;

	/**
	 * @param maxTokLen the length of the longest token accepted
	 */
	public LexicalAnalyzer(int maxTokLen) {
		this.maxTokLen = maxTokLen;
	}

	public void setInput(Reader r) throws IOException, ParseException {
		input = r;
		line = 1;
		ahead = input.read();
		readToken();
	}

	/**
	 * Detaches the input; the reader itself stays open for its owner to close.
	 */
	public void close() {
		input = null;
		token = null;
	}

	public boolean hasMore() {
		return token != null;
	}

	public int getLineNr() {
		return tokenLine;
	}

	public boolean matchesNext(TokenType tt) {
		return token != null && tt.pattern.matcher(token).matches();
	}

	/**
	 * Skips the tokens of the given type that come next.
	 */
	public void ignoreToken(TokenType tt) throws IOException, ParseException {
		while (matchesNext(tt))
			readToken();
	}

	/**
	 * Consumes the next token, which must be of the given type.
	 *
	 * @param where where in the input the token is expected, for the error message
	 * @return the text of the token
	 */
	public String parseToken(TokenType tt, String where) throws IOException, ParseException {
		if (!matchesNext(tt))
			throw new ParseException("expected " + tt + " " + where + " but found "
					+ (token == null ? "end of input" : token), tokenLine);
		String result = token;
		readToken();
		return result;
	}

	private void readToken() throws IOException, ParseException {
		tokenLine = line;
		if (ahead < 0) {
			token = null;
			return;
		}
		StringBuilder sb = new StringBuilder();
		if (Character.isWhitespace(ahead)) {
			while (ahead >= 0 && Character.isWhitespace(ahead))
				take(sb);
		} else if (ahead == ';') {
			while (ahead >= 0 && ahead != '\n' && ahead != '\r')
				take(sb);
		} else if (ahead == '(' || ahead == ')') {
			take(sb);
		} else {
			while (ahead >= 0 && !Character.isWhitespace(ahead) && ahead != '(' && ahead != ')' && ahead != ';')
				take(sb);
		}
		token = sb.toString();
	}

	private void take(StringBuilder sb) throws IOException, ParseException {
		if (sb.length() == maxTokLen)
			throw new ParseException("token longer than " + maxTokLen + " characters", tokenLine);
		sb.append((char) ahead);
		if (ahead == '\n')
			line++;
		ahead = input.read();
	}
}
