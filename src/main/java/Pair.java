/**
 * Two values kept together. Pairs are ordered by their second value (e.g. a date), which must then be Comparable.
 */
public class Pair<F, S> implements Comparable<Pair<F, S>> {
	private final F first;
	private final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(Pair<F, S> other) {
		return ((Comparable<S>) second).compareTo(other.second);
	}
}
