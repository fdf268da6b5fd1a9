/*
 * Keeps a registry of named prefix trees for keyword lookup, together with per-key comparators and
 * two ordered key lists, all guarded by one read-write lock. The constructor registers a fixed set
 * of trees. init waits for pending store event jobs, then holds the write lock while the
 * installers, sorted by name, fill the trees inside a _Txn.run callback, and finally sets inited.
 * Callers read through read(), which passes either a Data view or a single tree to a callback
 * under the read lock; write() and putTree() take the write lock.
 */
package jetbrains.charisma.smartui.keyword;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.charisma.smartui.commands.CommandType;
import jetbrains.charisma.smartui.parser.date.NamedDatePeriod;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.DateLiteralPeriodFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IssueNumberPrefixIterable;
import jetbrains.charisma.smartui.parser.filterCreator.NamedDatePeriodFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.TextSearchFieldValue;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.localizedDate.prefixTree.LocalizedDatePrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.ConcatVariableSuffix;
import jetbrains.mps.parser.runtime.prefixTree.DateLiteral;
import jetbrains.mps.parser.runtime.prefixTree.DatePrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixCollection;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTreeEx;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexerJobProcessor;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrefixTrees {
	public static final String CATEGORY = "CATEGORY";
	public static final String CUSTOM = "CUSTOM";
	public static final String DATE_TIME = "DATE_TIME";
	public static final String DATE_PERIOD = "DATE_PERIOD";
	public static final String ISSUE_ID = "ISSUE_ID";
	public static final String ISSUE_NUMBER = "ISSUE_NUMBER";
	public static final String PROJECT = "PROJECT";
	public static final String TAG = "TAG";
	public static final String SAVED_QUERY = "SAVED_QUERY";
	public static final String TEXT = "TEXT";

	public static final String COMMAND = "COMMAND";
	public static final String ACTION = "ACTION";
	public static final String EMPTY_CUSTOM_FIELD = "EMPTY_CUSTOM_FIELD";

	public static final Iterable<String> CATEGORY_TREES = Sequence.singleton(CATEGORY);
	public static final Iterable<String> COMMAND_TREES = Sequence.singleton(COMMAND);

	protected static Log log = LogFactory.getLog(PrefixTrees.class);
	/**
	 * Maps each tree key to its tree; filled by the constructor without locking, afterwards read
	 * and changed under rwLock.
	 */
	private Map<String, PrefixIterable> prefixTrees;

	private ReadWriteLock rwLock = new ReentrantReadWriteLock();

	/**
	 * Slot 0 holds keys placed FIRST and slot 1 keys placed SECOND, and a slot stays null until a
	 * key lands there; after the constructor slot 0 is CUSTOM, DATE_TIME, DATE_PERIOD, PROJECT and
	 * slot 1 is TAG, SAVED_QUERY, ISSUE_ID, ISSUE_NUMBER, EMPTY_CUSTOM_FIELD.
	 */
	private final List<String>[] aloneFilterTrees = (List<String>[]) new List[2];

	/**
	 * Same two-slot layout, filled from the putToFilterTrees argument; the constructor puts each
	 * key in the same slot in both arrays.
	 */
	private final List<String>[] filterTrees = (List<String>[]) new List[2];

	/**
	 * Keys with no entry keep their input order in Data.sort and yield the first element in
	 * Data.min.
	 */
	private final Map<String, Comparator> comparators = MapSequence.fromMap(new HashMap<String, Comparator>());
	
	/**
	 * FIRST selects slot 0, SECOND slot 1, and NONE leaves the key out of that list.
	 */
	public enum TreeKeyLocation {
		FIRST,
		SECOND,
		NONE
	}

	private boolean inited;
	
	private List<IPrefixTreeInstaller> myInstallers;



	public void init() {
		// The store's events for entities made earlier in the start are handled first (installers
		// ignore them until inited), so none reaches an installer after the install has seen it.
		EventsMultiplexerJobProcessor.getInstance().waitForJobs(10);
		// The write lock is held for the whole install, so no read or write callback sees a partly
		// installed state.
		Lock lock = rwLock.writeLock();
		lock.lock();
		try {
			if (log.isDebugEnabled()) {
				log.debug("Create keywords index");
			}
			// The logged size is (free after minus free before) / 1048576, truncated; 314572800
			// bytes free before and 272629760 after gives -41943040 / 1048576 = -40.
			long freeMemoryBefore = Runtime.getRuntime().freeMemory();
			long startTime = System.currentTimeMillis();
			_Txn.run(new _FunctionTypes._void_P0_E0() {
				public void invoke() {
					install();
				}
			});
			// Set only after install returns; if an installer throws, the finally releases the
			// lock and inited stays false.
			inited = true;
			if (log.isDebugEnabled()) {
				log.debug("------------------------------------------------");
			}
			if (log.isInfoEnabled()) {
				log.info("Finish creating keyword index in [" + (System.currentTimeMillis() - startTime) + " ms], takes [" + ((Runtime.getRuntime().freeMemory() - freeMemoryBefore) / (1024 * 1024)) + "Mb]");
			}
			for (IMapping<String, PrefixIterable> pairs : MapSequence.fromMap(prefixTrees)) {
				if (log.isDebugEnabled()) {
					log.debug("Tree " + pairs.key() + " contains " + pairs.value().getNodesCount() + " nodes");
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("------------------------------------------------");
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Installers run in ascending order of getName, so the run order depends on their names rather
	 * than on their order in the list.
	 */
	private void install() {
		for (IPrefixTreeInstaller installer : ListSequence.fromList(getInstallers())
			.sort(new ISelector<IPrefixTreeInstaller, Comparable<?>>() {
				public Comparable<?> select(IPrefixTreeInstaller it) {
					return it.getName();
				}
			}, true)
			) {
			installer.install();
		}
	}

	public boolean isInited() {
		return inited;
	}

	/**
	 * Each call builds a new Data whose getters return the live fields, not copies, so anything
	 * taken from it is guarded only while the callback runs.
	 */
	public <T> T read(_FunctionTypes._return_P1_E0<? extends T, ? super Data> read) {
		Lock lock = rwLock.readLock();
		lock.lock();
		T result = null;
		try {
			result = read.invoke(new Data());
		} finally {
			lock.unlock();
		}
		return result;
	}

	/**
	 * An unknown key passes null to the callback, because the map lookup returns null.
	 */
	public <T> T read(String treeKey, _FunctionTypes._return_P1_E0<? extends T, ? super PrefixIterable> read) {
		Lock lock = rwLock.readLock();
		lock.lock();
		T result = null;
		try {
			result = read.invoke(MapSequence.fromMap(prefixTrees).get(treeKey));
		} finally {
			lock.unlock();
		}
		return result;
	}

	/**
	 * The registered tree is cast to PrefixCollection, so a tree under this key must implement it;
	 * unknown keys skip the callback.
	 */
	public void write(String treeKey, _FunctionTypes._void_P1_E0<? super PrefixCollection> write) {
		Lock lock = rwLock.writeLock();
		lock.lock();
		try {
			PrefixIterable iterable = MapSequence.fromMap(prefixTrees).get(treeKey);
			if (iterable != null) {
				write.invoke((PrefixCollection) iterable);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Replaces any tree already under the key, but appends the key to the chosen lists again, so
	 * putting it twice with FIRST lists it twice; a null comparator keeps any earlier one.
	 */
	public void putTree(String key, PrefixIterable tree, TreeKeyLocation putToAloneFilterTrees, TreeKeyLocation putToFilterTrees, Comparator comparator) {
		Lock lock = rwLock.writeLock();
		lock.lock();
		try {
			putTreeLockless(key, tree, putToAloneFilterTrees, putToFilterTrees, comparator);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * True for any registered key, even one whose tree value is null.
	 */
	public boolean hasTree(String treeKey) {
		Lock lock = rwLock.readLock();
		lock.lock();
		boolean result = false;
		try {
			result = MapSequence.fromMap(prefixTrees).containsKey(treeKey);
		} finally {
			lock.unlock();
		}
		return result;
	}

	/**
	 * The caller must hold the write lock, or be the constructor running before the object is
	 * shared.
	 */
	private void putTreeLockless(String key, PrefixIterable tree, TreeKeyLocation putToAloneFilterTrees, TreeKeyLocation putToFilterTrees, Comparator comparator) {
		putToFilterTrees(key, aloneFilterTrees, putToAloneFilterTrees);
		putToFilterTrees(key, filterTrees, putToFilterTrees);
		if (comparator != null) {
			MapSequence.fromMap(comparators).put(key, comparator);
		}
		MapSequence.fromMap(prefixTrees).put(key, tree);		
	}

	/**
	 * The parameter hides the field, so the same code fills aloneFilterTrees or filterTrees.
	 */
	private void putToFilterTrees(String key, List<String>[] filterTrees, TreeKeyLocation location) {
		int index;
		switch (location) {
			case FIRST:
				index = 0;
				break;
			case SECOND:
				index = 1;
				break;
			default:
				return;
		}
		if (filterTrees[index] == null) {
			filterTrees[index] = ListSequence.fromList(new ArrayList<String>());
		}
		ListSequence.fromList(filterTrees[index]).addElement(key);
	}

	/**
	 * Returns null for keys registered without a comparator, such as CUSTOM or TAG.
	 */
	public Comparator getComparator(String treeKey) {
		return MapSequence.fromMap(comparators).get(treeKey);
	}

	public List<IPrefixTreeInstaller> getInstallers() {
		return myInstallers;
	}

	/**
	 * Must be set before init, because install iterates this list.
	 */
	public void setInstallers(List<IPrefixTreeInstaller> value) {
		myInstallers = value;
	}

	public class Data {

		public Data() {
		}

		/**
		 * Returns the backing map itself, so changes made through it bypass write() and putTree().
		 */
		public Map<String, PrefixIterable> getPrefixGarden() {
			return PrefixTrees.this.prefixTrees;
		}

		/**
		 * Slot 0 keys come before slot 1 keys.
		 */
		public Iterable<String> getAloneFilterTrees() {
			return ListSequence.fromList(PrefixTrees.this.aloneFilterTrees[0]).concat(ListSequence.fromList(PrefixTrees.this.aloneFilterTrees[1]));
		}

		public Iterable<String> getFilterTrees() {
			return ListSequence.fromList(PrefixTrees.this.filterTrees[0]).concat(ListSequence.fromList(PrefixTrees.this.filterTrees[1]));
		}

		public Comparator getComparator(String treeKey) {
			return MapSequence.fromMap(PrefixTrees.this.comparators).get(treeKey);
		}

		/**
		 * With a comparator the values are sorted ascending, for example DATE_PERIOD values by
		 * NamedDatePeriod.compareTo; without one the input is returned unchanged.
		 */
		public <T> Iterable<T> sort(String treeKey, Iterable<T> values) {
			if (MapSequence.fromMap(PrefixTrees.this.comparators).containsKey(treeKey)) {
				values = Sequence.fromIterable(values).sort(MapSequence.fromMap(PrefixTrees.this.comparators).get(treeKey), true);
			}
			return values;
		}

		/**
		 * The strict less-than keeps the earliest of equally smallest values; with a comparator
		 * and no values the result is null.
		 */
		public <T> T min(String treeKey, Iterable<T> values) {
			if (MapSequence.fromMap(PrefixTrees.this.comparators).containsKey(treeKey)) {
				Comparator comparator = MapSequence.fromMap(PrefixTrees.this.comparators).get(treeKey);
				T res = null;
				for (T value : Sequence.fromIterable(values)) {
					if (res == null || comparator.compare(value, res) < 0) {
						res = value;
					}
				}
				return res;
			} else {
				return Sequence.fromIterable(values).first();
			}
		}

	}

	/**
	 * Unchecked cast: the element type is not verified, and the result is null if COMMAND is
	 * absent from the given map.
	 */
	public static PrefixTree<CommandType> getCommandsTree(Map<String, PrefixIterable> prefixGarden) {
		return (PrefixTree<CommandType>) MapSequence.fromMap(prefixGarden).get(COMMAND);
	}

	public static PrefixTree<BaseFieldNode> getCategoryTree(Map<String, PrefixIterable> prefixGarden) {
		return (PrefixTree<BaseFieldNode>) MapSequence.fromMap(prefixGarden).get(CATEGORY);
	}

	/**
	 * Each DateLiteral becomes a DateLiteralPeriodFieldValue, and its only descendant value is a
	 * fresh value for that same literal.
	 */
	private static DatePrefixIterable<DateLiteralPeriodFieldValue> createDateTimeTree() {
		return new LocalizedDatePrefixIterable<DateLiteralPeriodFieldValue>() {
			public DateLiteralPeriodFieldValue getValue(DateLiteral data) {
				return new DateLiteralPeriodFieldValue(data);
			}

			public Iterable<DateLiteralPeriodFieldValue> getDescendantValues(DateLiteral data) {
				return Sequence.singleton(new DateLiteralPeriodFieldValue(data));
			}
		};
	}

	/**
	 * Different fields sort by field ordinal, with ordinals 2 and 5 giving -3 so the first comes
	 * earlier, and equal ordinals fall back to case-insensitive alias text; the same field sorts
	 * by alias ordinal, and pairs that are not both BaseFieldNode compare as 0.
	 */
	private static Comparator createCategoryComparator() {
		return new Comparator() {
			public int compare(Object left, Object right) {
				if (left == right) {
					return 0;
				}
				if (left instanceof BaseFieldNode && right instanceof BaseFieldNode) {
					BaseFieldNode afc = (BaseFieldNode) left;
					BaseFieldNode bfc = (BaseFieldNode) right;
					// Fields are compared by identity, not equals.
					if (afc.getField() != bfc.getField()) {
						int cmp = afc.getField().getOrdinal() - bfc.getField().getOrdinal();
						if (cmp == 0) {
							cmp = afc.getFieldAlias().getAlias().compareToIgnoreCase(bfc.getFieldAlias().getAlias());
						}
						return cmp;
					}
					if (afc.getFieldAlias() != bfc.getFieldAlias()) {
						return afc.getFieldAlias().getOrdinal() - bfc.getFieldAlias().getOrdinal();
					}
				}
				return 0;
			}
		};
	}

	/**
	 * Orders NamedDatePeriodFieldValue entries by their NamedDatePeriod; any other pair compares
	 * as 0.
	 */
	private static Comparator createDatePeriodComparator() {
		return new Comparator() {
			public int compare(Object left, Object right) {
				if (left == right) {
					return 0;
				}
				if (left instanceof NamedDatePeriodFieldValue && right instanceof NamedDatePeriodFieldValue) {
					NamedDatePeriod aPeriod = ((NamedDatePeriodFieldValue) left).getFieldValue();
					NamedDatePeriod bPeriod = ((NamedDatePeriodFieldValue) right).getFieldValue();
					return aPeriod.compareTo(bPeriod);
				}
				return 0;
			}
		};
	}

	/**
	 * Registers twelve trees without locking, which is only possible because the instance is not
	 * yet shared; comparators exist only for CATEGORY, TEXT and DATE_PERIOD.
	 */
	public PrefixTrees() {
		prefixTrees = MapSequence.fromMap(new HashMap<String, PrefixIterable>());
		DatePrefixIterable<DateLiteralPeriodFieldValue> dateTimePrefixIterable = PrefixTrees.createDateTimeTree();
		// CATEGORY, TEXT and COMMAND are placed NONE, so Data's filter-tree lists never include
		// them.
		PrefixTrees.this.putTreeLockless(CATEGORY, new PrefixTree(), TreeKeyLocation.NONE, TreeKeyLocation.NONE, PrefixTrees.createCategoryComparator());
		PrefixTrees.this.putTreeLockless(TEXT, TextSearchFieldValue.createPrefixIterable(), TreeKeyLocation.NONE, TreeKeyLocation.NONE, TextSearchFieldValue.createComparator());
		// The order of these calls fixes the order of keys within slot 0.
		putTreeLockless(CUSTOM, new PrefixTree(), TreeKeyLocation.FIRST, TreeKeyLocation.FIRST, null);
		putTreeLockless(DATE_TIME, dateTimePrefixIterable, TreeKeyLocation.FIRST, TreeKeyLocation.FIRST, null);
		putTreeLockless(DATE_PERIOD, new PrefixTree(), TreeKeyLocation.FIRST, TreeKeyLocation.FIRST, PrefixTrees.createDatePeriodComparator());
		putTreeLockless(PROJECT, new PrefixTree(), TreeKeyLocation.FIRST, TreeKeyLocation.FIRST, null);

		// The order of these calls fixes the order of keys within slot 1.
		putTreeLockless(TAG, (PrefixIterable) new PrefixTreeEx(), TreeKeyLocation.SECOND, TreeKeyLocation.SECOND, null);
		putTreeLockless(SAVED_QUERY, new PrefixTree(), TreeKeyLocation.SECOND, TreeKeyLocation.SECOND, null);
		putTreeLockless(ISSUE_ID, (PrefixIterable) new ConcatVariableSuffix(), TreeKeyLocation.SECOND, TreeKeyLocation.SECOND, null);
		putTreeLockless(ISSUE_NUMBER, new IssueNumberPrefixIterable(), TreeKeyLocation.SECOND, TreeKeyLocation.SECOND, null);
		putTreeLockless(EMPTY_CUSTOM_FIELD, new PrefixTree(), TreeKeyLocation.SECOND, TreeKeyLocation.SECOND, null);

		putTreeLockless(COMMAND, new PrefixTree(), TreeKeyLocation.NONE, TreeKeyLocation.NONE, null);
	}

}
