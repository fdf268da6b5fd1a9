/*
 * Long counterpart of CompressedInt, using the 4-bit header format of
 * Bindings.writeCompressedLong. Decoding always creates a new instance, and encoding reads the
 * value of the argument object.
 */
package com.jetbrains.teamsys.database.impl;

import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

import org.jetbrains.annotations.NotNull;

public class CompressedLong extends TupleBinding {
  private long _long;

  public CompressedLong() {
    _long = 0L;
  }

  public CompressedLong(long val) {
    _long = val;
  }

  public long getLong() {
    return _long;
  }

  public Object entryToObject(@NotNull final TupleInput input) {
    return new CompressedLong(Bindings.readCompressedLong(input));
  }

  public void objectToEntry(@NotNull final Object object, @NotNull final TupleOutput output) {
    final CompressedLong val = (CompressedLong) object;
    Bindings.writeCompressedLong(output, val._long);
  }
}
