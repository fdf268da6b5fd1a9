/*
 * Finds users whose indexed names start with a trimmed query and offers them as search results or
 * as suggestions. The query is matched by walking the "USER" prefix tree read from the keyword
 * bundle. The public search variants pair the query with a Filter and then search all users,
 * search only a given user set, or search all users minus a given set. Prefix-tree matches are
 * wrapped in DistinctIterable, whose iterator lazily drops non-user values, null entities,
 * repeated users and users the filter rejects. The user service and keyword bundle come in through
 * setters and must be set before searching or before the guest filter runs.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import jetbrains.charisma.customfields.complex.user.UserFieldValue;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.exodus.core.dataStructures.hash.LongHashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserFilterService {
  /**
   * Turns a prefix-tree value into its User entity; search paths use it as the selector so they
   * yield entities rather than suggestions.
   */
  private static final _FunctionTypes._return_P1_E0<? extends Entity, ? super IFieldValue> USER_SELECTOR = new _FunctionTypes._return_P1_E0<Entity, IFieldValue>() {
    public Entity invoke(IFieldValue val) {
      return DnqUtils.cast(val.getFieldValue(), "User");
    }
  };

  /**
   * Drops the guest user, fetched from the user service on every test. getFilter gives the
   * per-entity test applied during prefix-tree iteration, and filter applies the same test to a
   * whole sequence on the empty-query listing paths.
   */
  private final Filter skipGuest = new Filter() {
    public _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> getFilter() {
      return new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        public Boolean invoke(Entity user) {
          return !(EntityOperations.equals(user, UserFilterService.this.getUserService().getGuest()));
        }
      };
    }

    public Iterable<Entity> filter(Iterable<Entity> users) {
      return Sequence.fromIterable(users).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, UserFilterService.this.getUserService().getGuest()));
        }
      });
    }
  };

  /**
   * Pass-through filter: getFilter returns null, which DistinctIterator treats as accepting every
   * user, and filter hands back its input unchanged.
   */
  private final Filter emptyFilter = new Filter() {
    public _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> getFilter() {
      return null;
    }

    public Iterable<Entity> filter(Iterable<Entity> users) {
      return users;
    }
  };

  private UserService myUserService;
  private PrefixTrees myKeyWordBundle;

  public UserFilterService() {
  }

  /**
   * A null query stays null and any other query is trimmed; every public search variant applies
   * this same rule before delegating.
   */
  public Iterable<Entity> search(String query) {
    return filterAllInMemory((query == null ? null : query.trim()), emptyFilter);
  }

  public Iterable<Entity> searchButGuest(String query) {
    return filterAllInMemory((query == null ? null : query.trim()), skipGuest);

  }

  public Iterable<Entity> searchButBanned(String query) {
    // The candidate set is all users except those returned by UserImpl.filterBanned(all, true).
    return filterInMemoryExceptUsers(UserImpl.filterBanned(UserImpl.all(), true), (query == null ? null : query.trim()), emptyFilter);
  }

  public Iterable<Entity> search(String query, @Nullable Iterable<Entity> users) {
    // A null user set falls back to searching all users, the same as search(query).
    if (users == null) {
      return filterAllInMemory((query == null ? null : query.trim()), emptyFilter);
    }
    return filterUsersInMemory(users, (query == null ? null : query.trim()), emptyFilter);
  }

  public Iterable<Entity> searchExcept(Iterable<Entity> exceptUsers, String query) {
    return filterInMemoryExceptUsers(exceptUsers, (query == null ? null : query.trim()), emptyFilter);
  }

  public Iterable<Entity> search(String query, Filter filter) {
    return filterAllInMemory((query == null ? null : query.trim()), filter);
  }

  private Iterable<Entity> filterUsersInMemory(@NotNull final Iterable<Entity> users, @NotNull final String trimmedQuery, @NotNull final Filter filter) {
    Entity loggedInUser = CurrentUserResidence.getResident();
    // A null query is handled the same as an empty one. It lists users through filter.filter,
    // sorted ascending by fullName, with the logged-in user first if present. A non-empty query
    // instead intersects prefix-tree matches with users and does not reorder them.
    if (trimmedQuery == null || trimmedQuery.length() == 0) {
      Iterable<Entity> result = filter.filter(users);
      return UserFilterService.this.moveLoggedInUserToTop(QueryOperations.contains(result, loggedInUser), loggedInUser, QueryOperations.query(result, "User", new SortByProperty(null, "fullName", true)));
    }
    Iterable<Entity> result = searchInPrefixTree(trimmedQuery, filter);
    return QueryOperations.<Entity>intersect(result, users);
  }

  private Iterable<Entity> filterInMemoryExceptUsers(@NotNull final Iterable<Entity> exceptUsers, @NotNull final String trimmedQuery, @NotNull final Filter filter) {
    Entity loggedInUser = CurrentUserResidence.getResident();
    // Same two branches as filterUsersInMemory, but the candidates are all users minus
    // exceptUsers.
    if (trimmedQuery == null || trimmedQuery.length() == 0) {
      Iterable<Entity> result = filter.filter(QueryOperations.<Entity>exclude(UserImpl.all(), exceptUsers));
      return UserFilterService.this.moveLoggedInUserToTop(QueryOperations.contains(result, loggedInUser), loggedInUser, QueryOperations.query(result, "User", new SortByProperty(null, "fullName", true)));
    }
    Iterable<Entity> result = searchInPrefixTree(trimmedQuery, filter);
    return QueryOperations.<Entity>exclude(result, exceptUsers);
  }

  private Iterable<Entity> filterAllInMemory(@NotNull final String trimmedQuery, @NotNull final Filter filter) {
    // The prefix tree is used even for an empty query, and the logged-in user is placed first only
    // when the query is null or empty.
    Iterable<Entity> result = searchInPrefixTree(trimmedQuery, filter);
    return UserFilterService.this.moveLoggedInUserToTop(trimmedQuery == null || trimmedQuery.length() == 0, CurrentUserResidence.getResident(), result);
  }

  public Iterable<Entity> searchInPrefixTree(@NotNull final String trimmedQuery, @NotNull final Filter filter) {
    // The callback runs against the bundle's "USER" tree. A missing tree, or a query whose
    // characters lead to no node, gives an empty list. Otherwise every value below the reached
    // node is taken; an empty query sets fullNameOnly, so only values marked as full-name start
    // nodes count. For example, for "jo" a user indexed under both "john" and "jones" is returned
    // once.
    Iterable<Entity> result = UserFilterService.this.getKeyWordBundle().read("USER", new _FunctionTypes._return_P1_E0<Iterable, PrefixIterable>() {
      public Iterable invoke(PrefixIterable prefixTree) {

        if (prefixTree != null) {
          PrefixIterator<IFieldValue> iterator = prefixTree.prefixIterator();
          if (iterator.move(new CharSequenceIterable(trimmedQuery))) {

            return new DistinctIterable<Entity>(iterator.<IFieldValue>getDescendantValues(null), filter.getFilter(), USER_SELECTOR, trimmedQuery == null || trimmedQuery.length() == 0);
          }
        }
        return Collections.<Entity>emptyList();
      }
    });
    return result;
  }

  public Iterable<SuggestItem> suggestUsers(@NotNull final String trimmedQuery, @NotNull final Filter filter, final int optionsLimit) {
    Iterable<SuggestItem> result = UserFilterService.this.getKeyWordBundle().read("USER", new _FunctionTypes._return_P1_E0<Iterable, PrefixIterable>() {
      public Iterable invoke(PrefixIterable prefixTree) {

        if (prefixTree != null) {
          PrefixIterator<IFieldValue> iterator = prefixTree.prefixIterator();
          if (iterator.move(new CharSequenceIterable(trimmedQuery))) {
            // Each distinct matching user becomes a Suggestion built with the query span 0 to its
            // length.
            return new DistinctIterable<SuggestItem>(iterator.<IFieldValue>getDescendantValues(null), filter.getFilter(), new _FunctionTypes._return_P1_E0<Suggestion, IFieldValue>() {
              public Suggestion invoke(IFieldValue val) {
                return val.getSuggestion(null, trimmedQuery, 0, trimmedQuery.length());
              }
            }, trimmedQuery == null || trimmedQuery.length() == 0);
          }
        }
        return Collections.<SuggestItem>emptyList();
      }
    });
    // A negative limit means no limit. Otherwise at most optionsLimit items are taken, and zero
    // gives none; because the sequence is lazy, taking stops the tree walk early.
    return (optionsLimit < 0 ? result : Sequence.<SuggestItem>fromIterable(result).take(optionsLimit));
  }

  /**
   * When the flag is set, the result is loggedInUser followed by users with every occurrence of it
   * removed, so it appears exactly once, at the top. The flag comes from the caller and is not
   * checked here against users.
   */
  private Iterable<Entity> moveLoggedInUserToTop(boolean containsLoggedInUser, final Entity loggedInUser, Iterable<Entity> users) {
    if (containsLoggedInUser) {
      return QueryOperations.concat(QueryOperations.singleton(loggedInUser), Sequence.fromIterable(users).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, loggedInUser));
        }
      }));
    }
    return users;
  }

  public UserService getUserService() {
    return myUserService;
  }

  public void setUserService(UserService value) {
    myUserService = value;
  }

  public PrefixTrees getKeyWordBundle() {
    return myKeyWordBundle;
  }

  public void setKeyWordBundle(PrefixTrees value) {
    myKeyWordBundle = value;
  }

  /**
   * Display formats for a user. The enum-level render gives the login, with "<no user>" as the
   * default value; both constants here override it.
   */
  public static enum RenderStyle {
    VISIBLE_NAME_LOGIN_EMAIL {
      public String render(Entity user) {
        return ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(user, "User")).getVisibleNameWithLoginAndEmail(user);
      }

    }
    , ME_VISIBLE_NAME_LOGIN {
      public String render(Entity user) {
        // The current resident gets a localized message with its visible name as argument {0}; any
        // other user gets its visible name with login.
        if (EntityOperations.equals(user, CurrentUserResidence.getResident())) {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserFilterService.me_{0}", new Object[]{((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(user, "User")).getVisibleName(user)});
        }
        return ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user);
      }
    };

    public String render(Entity user) {
      return ((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
    }
  }

  /**
   * getFilter may return null to mean no per-entity test. It drives prefix-tree iteration, while
   * filter is used only for empty-query listings in filterUsersInMemory and
   * filterInMemoryExceptUsers.
   */
  public static interface Filter {

    public _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> getFilter();

    public Iterable<Entity> filter(Iterable<Entity> users);

  }

  /**
   * Can be iterated more than once: each iterator() call builds a new DistinctIterator with its
   * own visited set, so duplicates are removed per pass only.
   */
  private static class DistinctIterable<T> implements Iterable<T> {
    private final Iterable<IFieldValue> source;
    private final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> filter;
    private final _FunctionTypes._return_P1_E0<? extends T, ? super IFieldValue> selector;
    private boolean fullNameOnly;

    public DistinctIterable(Iterable<IFieldValue> source, _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> filter, _FunctionTypes._return_P1_E0<? extends T, ? super IFieldValue> selector, boolean fullNameOnly) {
      this.source = source;
      this.filter = filter;
      this.selector = selector;
      this.fullNameOnly = fullNameOnly;
    }

    public Iterator<T> iterator() {
      return new DistinctIterator<T>(Sequence.fromIterable(source).iterator(), filter, selector, fullNameOnly);
    }
  }

  private static class DistinctIterator<T> implements Iterator<T> {

    /**
     * Holds the local ids of users already yielded; duplicates are detected by local id alone.
     */
    private final LongHashSet visited = new LongHashSet();
    private _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> filter;
    private final _FunctionTypes._return_P1_E0<? extends T, ? super IFieldValue> selector;
    private final Iterator<IFieldValue> sourceIterator;
    // 0 = next element not yet looked up, 1 = next element ready, -1 = source exhausted
    private int state = 0;
    private IFieldValue nextElement;
    private boolean fullNameOnly;

    public DistinctIterator(Iterator<IFieldValue> sourceIterator, _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> filter, _FunctionTypes._return_P1_E0<? extends T, ? super IFieldValue> selector, boolean fullNameOnly) {
      this.sourceIterator = sourceIterator;
      this.filter = filter;
      this.selector = selector;
      this.fullNameOnly = fullNameOnly;

    }

    /**
     * Looks ahead only once. Repeated calls consume no more input, because state stays 1 until
     * next() clears it.
     */
    public boolean hasNext() {
      if (state == 0) {
        advance();
      }
      return state == 1;
    }

    public T next() {
      // Resetting state to 0 makes the following hasNext fetch a new element. The selector runs
      // only here, so skipped values are never mapped.
      if (hasNext()) {
        state = 0;
        return selector.invoke(nextElement);
      } else {
        throw new NoSuchElementException();
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Reads source values until one is accepted, or sets state to -1 when the source is used up.
     */
    private void advance() {
      while (sourceIterator.hasNext()) {
        IFieldValue next = sourceIterator.next();
        if (!(next instanceof UserFieldValue)) {
          continue;
        }
        Entity element = ((Entity) next.getFieldValue());
        if (EntityOperations.equals(element, null)) {
          continue;
        }
        long id = element.getId().getLocalId();
        // An id is recorded only when its value is accepted. A user rejected by the filter is
        // therefore tested again at each later value that points to it, and a user skipped as not
        // being a full-name start node can still be accepted through a later start-node value.
        if ((!fullNameOnly || ((UserFieldValue) next).isFullNameStartNode()) && !visited.contains(id) && (filter == null || filter.invoke(element))) {
          nextElement = next;
          visited.add(id);
          state = 1;
          return;
        }
      }
      state = -1;
      // Clearing nextElement lets go of the last value; state -1 keeps hasNext false from now on.
      nextElement = null;
    }
  }
}
