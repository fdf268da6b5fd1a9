/*
 * Wraps an int so it can be stored as a Berkeley DB tuple in the format of
 * Bindings.writeCompressedInt. entryToObject always returns a new instance and leaves this one
 * unchanged. objectToEntry encodes the object passed in, not this instance's own value.
 */
package com.jetbrains.teamsys.database.impl;

import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

import org.jetbrains.annotations.NotNull;

public class CompressedInt extends TupleBinding {
  private int _int;

  public CompressedInt() {
    _int = 0;
  }

  public CompressedInt(int val) {
    _int = val;
  }

  public int getInt() {
    return _int;
  }

  public Object entryToObject(@NotNull final TupleInput input) {
    return new CompressedInt(Bindings.readCompressedInt(input));
  }

  public void objectToEntry(@NotNull final Object object, @NotNull final TupleOutput output) {
    final CompressedInt val = (CompressedInt) object;
    Bindings.writeCompressedInt(output, val._int);
  }
}
