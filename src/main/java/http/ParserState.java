/*
 * Lists the parser's states: request-line (R_) and status-line (S_) steps, header steps, and the
 * end states DONE and ERROR, each with a fixed integer weight.
 */
package http;

public enum ParserState {
	METHOD(5 + 10), URI(5 + 8), R_H(5 + 7), R_T1(5 + 6), R_T2(5 + 5), R_P(5 + 4), R_SLASH(5 + 3), R_MAJOR(5 + 2),
	R_DOT(5 + 1), R_MINOR(5), CR(4), S_H(7 + 10), S_T1(7 + 9), S_T2(7 + 8), S_P(7 + 7), S_SLASH(7 + 6),
	S_MAJOR(7 + 5), S_DOT(7 + 4), S_MINOR(7 + 3), SPACE(7 + 2), STATUS_CODE(5), STATUS_MESSAGE(4), LF(3), HEADER(2),
	NAME(5), VALUE(4), LASTLF(1), DONE(0), ERROR(0);

	private final int weight;

	private ParserState(int weight) {
		this.weight = weight;
	}

}
