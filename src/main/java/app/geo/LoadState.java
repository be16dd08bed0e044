/*
 * Load progress states; isError picks out ERROR as the only failure value.
 */
package app.geo;

public enum LoadState {
	DEFAULT,
	LOADING,
	ERROR,
	LOADED_LOW_RES,
	LOADED_HIGH_RES;

	public final boolean isError() {
		return this == ERROR;
	}
}
