/*
 * Holds the outcome of one command execution: an int start and end, an error flag and optional
 * error text. It also turns sequences of these into Java object streams and back. Externalization
 * writes start, end, flag and text in that order, and reading takes them back in the same order.
 * serialize writes a count and then each object into an in-memory buffer and returns a stream over
 * those bytes; deserialize reads the count and then exactly that many objects.
 */
package jetbrains.charisma.teamcity.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class CommandExecutionInfo implements Externalizable {
  private String errorText;
  private int myStart;
  private int myEnd;
  private boolean myIsError;

  /**
   * Externalizable needs this public no-argument constructor, because an instance is created
   * before readExternal fills it in.
   */
  public CommandExecutionInfo() {
  }

  public CommandExecutionInfo(int start, int end) {
    setStart(start);
    setEnd(end);
  }

  /**
   * Setting any text, even null, also sets the error flag, and no public method clears the flag
   * again.
   */
  public void setErrorText(String errorText) {
    setIsError(true);
    this.errorText = errorText;
  }

  public String getErrorText() {
    return errorText;
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    setStart(in.readInt());
    setEnd(in.readInt());
    setIsError(in.readBoolean());
    // The text is read as an object, so a null written by writeExternal comes back as null.
    this.errorText = (String) in.readObject();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(getStart());
    out.writeInt(getEnd());
    out.writeBoolean(getIsError());
    out.writeObject(this.errorText);
  }

  public int getStart() {
    return myStart;
  }

  private void setStart(int value) {
    myStart = value;
  }

  public int getEnd() {
    return myEnd;
  }

  private void setEnd(int value) {
    myEnd = value;
  }

  public boolean getIsError() {
    return myIsError;
  }

  private void setIsError(boolean value) {
    myIsError = value;
  }

  public static Iterable<CommandExecutionInfo> deserialize(InputStream inputStream) throws IOException {
    ObjectInputStream in = new ObjectInputStream(inputStream);
    final int size = in.readInt();
    // The count read from the stream sizes the list and bounds the loop, so it must equal the
    // number of objects written after it.
    List<CommandExecutionInfo> ret = ListSequence.fromList(new ArrayList<CommandExecutionInfo>(size));
    int count = 0;
    try {
      while (count < size) {
        ListSequence.fromList(ret).addElement(((CommandExecutionInfo) in.readObject()));
        count++;
      }
    } catch (ClassNotFoundException e) {
      // A missing class is rethrown unchecked because the method declares only IOException.
      throw new RuntimeException(e);
    }
    in.close();
    return ret;
  }

  public static InputStream serialize(Iterable<CommandExecutionInfo> commandExecutionInfos) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(baos);
    // The iterable is walked once to count and again to write, so it must yield the same elements
    // both times.
    out.writeInt(Sequence.fromIterable(commandExecutionInfos).count());
    for (CommandExecutionInfo info : Sequence.fromIterable(commandExecutionInfos)) {
      out.writeObject(info);
    }
    out.flush();
    out.close();
    // The caller gets a stream over a copy of the buffered bytes, and the object stream is already
    // closed.
    return new ByteArrayInputStream(baos.toByteArray());
  }

}
