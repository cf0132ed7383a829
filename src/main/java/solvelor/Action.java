package solvelor;

/**
 * A callback run on one value.
 *
 * @param <T> type of the value
 */
interface Action<T>
{
	public void operate(T in);
}
