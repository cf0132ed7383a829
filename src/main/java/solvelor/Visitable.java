package solvelor;

/**
 * Something a {@link SolvelorVisitor} can visit.
 */
public interface Visitable {
	/**
	 * Hand the links of this object to the visitor.
	 * @param v the visitor
	 */
	public void accept(SolvelorVisitor v);
}
