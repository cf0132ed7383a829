package solvelor;

import com.dorvevik.db.util.ooHashMapX;
import com.dorvevik.db.util.ooTreeSetX;

import java.util.Map;
import java.util.Set;

/**
 * Keeps the set of values filed under one key entity in a persistent association map (one of the
 * per-user {@code ooHashMapX} maps of {@link User}).
 * <p>
 * Adding a value creates the key's persistent set when there is none yet and runs the add action
 * on the key when the value is new; removing a present value runs the remove action on the key,
 * and removing the last one drops the key's set.
 * The actions keep the value's own link to the key in step.
 *
 * @param <K> type of the key entity
 */
class AssociationSetManager<K extends EntityBase> {

	private final K key;
	private final Map<K, ? extends Set<?>> map;
	private final Action<K> addAction;
	private final Action<K> removeAction;

	/**
	 * @param key entity the values are filed under
	 * @param map persistent association map ({@code ooHashMapX}) from key entity to value set
	 * @param addAction run on the key after a value has been added
	 * @param removeAction run on the key after a value has been removed
	 */
	AssociationSetManager(K key, Map<K, ? extends Set<?>> map, Action<K> addAction, Action<K> removeAction)
	{
		this.key = key;
		this.map = map;
		this.addAction = addAction;
		this.removeAction = removeAction;
	}

	/**
	 * File {@code value} under the key.
	 * @param value value to add
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	void add(EntityBase value)
	{
		Set set = map.get(key);
		if (set == null) {
			ooTreeSetX newSet = new ooTreeSetX();
			((ooHashMapX) map).cluster(newSet);
			((Map) map).put(key, newSet);
			set = newSet;
		}

		if (!set.contains(value)) {
			set.add(value);
			addAction.operate(key);
		}
	}

	/**
	 * Remove {@code value} from the values filed under the key.
	 * @param value value to remove
	 */
	@SuppressWarnings("rawtypes")
	void remove(EntityBase value)
	{
		Set set = map.get(key);
		if (set != null && set.contains(value)) {
			set.remove(value);
			if (set.isEmpty()) {
				// no entry is left under a key that may be deleted next
				map.remove(key);
				((ooTreeSetX) set).delete();
			}
			removeAction.operate(key);
		}
	}
}
