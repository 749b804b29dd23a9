/*
 * Reader states: seek delimiter, decode header, deliver body, hold undelivered body.
 */
package framing;

enum ReadState {
	DELIMITER, HEADER, BODY, WAITING
}
