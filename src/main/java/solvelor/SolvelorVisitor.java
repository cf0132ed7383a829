package solvelor;

import com.dorvevik.db.iapp.IooObj;

import java.util.HashSet;

/**
 * A visitor over the object graph of Solvelor entities.
 * <p>
 * Entities hand their linked objects to the visitor through {@link #push(IooObj)} from their
 * {@code accept(SolvelorVisitor, boolean)} methods; the visitor decides which of them to visit and
 * collects its result while doing so.
 */
public interface SolvelorVisitor {
	/**
	 * Visit one queued object.
	 * @param visitable object to visit
	 */
	public void visit(Visitable visitable);

	/**
	 * Offer a linked object to the visitor. The argument may be {@code null}.
	 * @param o persistent object
	 */
	public void push(IooObj o);

	/**
	 * Offer an object to the visitor.
	 * @param o persistent object, may be {@code null}
	 * @param followLinks whether all links of {@code o} should be followed
	 */
	public void push(IooObj o, boolean followLinks);

	/**
	 * @param o persistent object
	 * @return true if {@code o} needs no (further) visit
	 */
	public boolean visited(IooObj o);

	/**
	 * Visit everything queued so far and return what was collected.
	 * @return the collected results
	 */
	@SuppressWarnings("rawtypes")
	public HashSet getResultSet();
}
