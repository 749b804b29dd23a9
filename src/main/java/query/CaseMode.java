/*
 * Chooses how QueryParser normalizes keys: trim, change case, both, or neither.
 */
package query;

public enum CaseMode
{
	NONE,
	TRIM,
	TO_UPPER_CASE,
	TO_LOWER_CASE,
	TRIM_TO_UPPER_CASE,
	TRIM_TO_LOWER_CASE
}
