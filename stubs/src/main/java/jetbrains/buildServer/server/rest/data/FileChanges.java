// Stand-in for the build server REST API data: the files of a change.
package jetbrains.buildServer.server.rest.data;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlElement;

@XmlRootElement(name = "files")
@XmlAccessorType(XmlAccessType.FIELD)
public class FileChanges {
  @XmlElement(name = "file")
  public List<FileChange> files;
}
