/*
 * Holds a pair of term ids as a key and converts it to and from a tuple entry as two compressed
 * ints, first term then second.
 */
package com.jetbrains.teamsys.textindex.berkeleydb;

import jetbrains.exodus.database.impl.Bindings;
import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

import org.jetbrains.annotations.NotNull;

final class PhraseKey extends TupleBinding {

    private final int firstTerm;
    private final int secondTerm;

    /**
     * Zero pair for an instance that serves as the shared binding in TextIndexBindings.
     */
    public PhraseKey() {
        secondTerm = 0;  
        firstTerm = 0;
    }

    public PhraseKey(final int firstTerm, final int secondTerm) {
        this.firstTerm = firstTerm;
        this.secondTerm = secondTerm;
    }

    public Object entryToObject(@NotNull final TupleInput ti) {
        // Reads in the same order objectToEntry writes; swapping either side would swap the two
        // terms.
        final int firstTerm = Bindings.readCompressedInt(ti);
        final int secondTerm = Bindings.readCompressedInt(ti);
        return new PhraseKey(firstTerm, secondTerm);
    }

    public void objectToEntry(@NotNull Object object, @NotNull final TupleOutput to) {
        final PhraseKey key = (PhraseKey)object;
        Bindings.writeCompressedInt(to, key.firstTerm);
        Bindings.writeCompressedInt(to, key.secondTerm);
    }

    public int getFirstTerm() {
        return firstTerm;
    }

    public int getSecondTerm() {
        return secondTerm;
    }
    
}
