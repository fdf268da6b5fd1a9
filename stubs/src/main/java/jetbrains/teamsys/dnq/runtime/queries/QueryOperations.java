// Stand-in for the query library: the operations the generated code applies to entity iterables.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.GetAll;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class QueryOperations {

  public static QueryEngine getQueryEngine() {
    return (QueryEngine) ServiceLocator.getBean("queryEngine");
  }

  public static TreeKeepingEntityIterable query(Iterable<Entity> source, String entityType, NodeBase tree) {
    return new TreeKeepingEntityIterable(source, entityType, tree, getQueryEngine());
  }

  public static TreeKeepingEntityIterable query(String entityType, NodeBase tree) {
    return query(null, entityType, tree);
  }

  public static TreeKeepingEntityIterable queryGetAll(String entityType) {
    return query(null, entityType, new GetAll());
  }

  public static Iterable<Entity> empty(String entityType) {
    return Collections.<Entity>emptyList();
  }

  public static Iterable<Entity> singleton(Entity entity) {
    return entity == null ? Collections.<Entity>emptyList() : Collections.singletonList(entity);
  }

  public static Iterable<Entity> toEntityIterable(Iterable<Entity> it) {
    return it == null ? null : getQueryEngine().toEntityIterable(it);
  }

  public static boolean isEmpty(Iterable<? extends Entity> it) {
    return it == null || !it.iterator().hasNext();
  }

  public static int getSize(Iterable<? extends Entity> it) {
    if (it == null) {
      return 0;
    }
    int size = 0;
    for (Iterator<? extends Entity> i = it.iterator(); i.hasNext(); i.next()) {
      size++;
    }
    return size;
  }

  public static int count(Iterable<Entity> it) {
    return getSize(it);
  }

  public static int roughCount(Iterable<Entity> it) {
    return getSize(it);
  }

  public static int roughSize(Iterable<Entity> it) {
    return getSize(it);
  }

  public static Entity getFirst(Iterable<Entity> it) {
    if (it == null) {
      return null;
    }
    Iterator<Entity> i = it.iterator();
    return i.hasNext() ? i.next() : null;
  }

  public static Entity getLast(Iterable<Entity> it) {
    Entity last = null;
    if (it != null) {
      for (Entity e : it) {
        last = e;
      }
    }
    return last;
  }

  public static boolean contains(Iterable<Entity> it, Entity entity) {
    return indexOf(it, entity) >= 0;
  }

  public static int indexOf(Iterable<Entity> it, Entity entity) {
    if (it == null || entity == null) {
      return -1;
    }
    int i = 0;
    for (Entity e : it) {
      if (e != null && e.getId().equals(entity.getId())) {
        return i;
      }
      i++;
    }
    return -1;
  }

  public static Iterable<Entity> distinct(final Iterable<Entity> it) {
    return new Computed() {
      protected Iterable<Entity> compute() {
        return byId(it).values();
      }
    };
  }

  /**
   * This stub reads both sides into memory on every iteration to form the union, intersection and
   * exclusion, whereas dnq hands these operations to its query engine.
   */
  public static Iterable<Entity> union(final Iterable<Entity> left, final Iterable<Entity> right) {
    return new Computed() {
      protected Iterable<Entity> compute() {
        Map<EntityId, Entity> result = byId(left);
        for (Map.Entry<EntityId, Entity> e : byId(right).entrySet()) {
          if (!(result.containsKey(e.getKey()))) {
            result.put(e.getKey(), e.getValue());
          }
        }
        return result.values();
      }
    };
  }

  public static Iterable<Entity> intersect(final Iterable<Entity> left, final Iterable<Entity> right) {
    return new Computed() {
      protected Iterable<Entity> compute() {
        Map<EntityId, Entity> result = byId(left);
        result.keySet().retainAll(byId(right).keySet());
        return result.values();
      }
    };
  }

  public static Iterable<Entity> exclude(final Iterable<Entity> left, final Iterable<Entity> right) {
    return new Computed() {
      protected Iterable<Entity> compute() {
        Map<EntityId, Entity> result = byId(left);
        result.keySet().removeAll(byId(right).keySet());
        return result.values();
      }
    };
  }

  public static Iterable<Entity> concat(final Iterable<Entity> left, final Iterable<Entity> right) {
    return new Computed() {
      protected Iterable<Entity> compute() {
        List<Entity> result = toList(left);
        result.addAll(toList(right));
        return result;
      }
    };
  }

  public static Iterable<Entity> skip(final Iterable<? extends Entity> it, final int number) {
    return new Computed() {
      protected Iterable<Entity> compute() {
        List<Entity> list = toList(it);
        return list.subList(Math.min(Math.max(number, 0), list.size()), list.size());
      }
    };
  }

  public static Iterable<Entity> take(final Iterable<? extends Entity> it, final int number) {
    return new Computed() {
      protected Iterable<Entity> compute() {
        List<Entity> list = toList(it);
        return list.subList(0, Math.min(Math.max(number, 0), list.size()));
      }
    };
  }

  public static Iterable<Entity> reverse(final Iterable<Entity> it) {
    return new Computed() {
      protected Iterable<Entity> compute() {
        List<Entity> list = toList(it);
        Collections.reverse(list);
        return list;
      }
    };
  }

  /**
   * The distinct targets of a to-one link.
   */
  public static Iterable<Entity> selectDistinct(final Iterable<Entity> it, final String linkName) {
    return new Computed() {
      protected Iterable<Entity> compute() {
        List<Entity> targets = new ArrayList<Entity>();
        for (Entity e : toList(it)) {
          Entity target = e == null ? null : e.getLink(linkName);
          if (target != null) {
            targets.add(target);
          }
        }
        return byId(targets).values();
      }
    };
  }

  /**
   * The distinct targets of a to-many link.
   */
  public static Iterable<Entity> selectManyDistinct(final Iterable<Entity> it, final String linkName) {
    return new Computed() {
      protected Iterable<Entity> compute() {
        List<Entity> targets = new ArrayList<Entity>();
        for (Entity e : toList(it)) {
          if (e != null) {
            for (Entity target : e.getLinks(linkName)) {
              if (target != null) {
                targets.add(target);
              }
            }
          }
        }
        return byId(targets).values();
      }
    };
  }

  private static List<Entity> toList(Iterable<? extends Entity> it) {
    List<Entity> result = new ArrayList<Entity>();
    if (it != null) {
      for (Entity e : it) {
        result.add(e);
      }
    }
    return result;
  }

  private static Map<EntityId, Entity> byId(Iterable<Entity> it) {
    Map<EntityId, Entity> result = new LinkedHashMap<EntityId, Entity>();
    for (Entity e : toList(it)) {
      if (e != null && !(result.containsKey(e.getId()))) {
        result.put(e.getId(), e);
      }
    }
    return result;
  }

  /**
   * An iterable computed anew on each iteration, so it follows the data.
   */
  private abstract static class Computed implements Iterable<Entity> {
    protected abstract Iterable<Entity> compute();

    public Iterator<Entity> iterator() {
      return new ArrayList<Entity>(toList(compute())).iterator();
    }
  }
}
