/*
 * Plain holder for an auxiliary template's display name, file name and description, filled in
 * through setters; toString yields the file name only.
 */
package jetbrains.youtrack.notifications.controller;

public class AuxiliaryTemplateDescriptor {
    private String myName;
    private String myFileName;
    private String myDescription;

    @Override
    public String toString() {
        return getFileName();
    }

    public String getName() {
        return myName;
    }

    public void setName(String value) {
        myName = value;
    }

    public String getFileName() {
        return myFileName;
    }

    public void setFileName(String value) {
        myFileName = value;
    }

    public String getDescription() {
        return myDescription;
    }

    public void setDescription(String value) {
        myDescription = value;
    }
}
