package app.util;

public final class BooleanUtils {
	/**
	 * Converts a boolean to an int. If <code>value</code> is <code>true</code>
	 * the return value will be 1, otherwise 0.
	 * @param value The boolean value.
	 * @return 1 if <code>value</code> is <code>true</code>, otherwise 0.
	 */
	public static final int toInt(boolean value) {
		return value ? 1 : 0;
	}
}
