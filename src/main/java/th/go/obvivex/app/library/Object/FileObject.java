package th.go.obvivex.app.library.Object;

/**
 * One attached file of a content item: its name, its address and its size as the backend writes it.
 */
public class FileObject {
    private String filename;
    private String filepath;
    private String filesizes;

    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getFilepath() { return filepath; }
    public void setFilepath(String filepath) { this.filepath = filepath; }
    public String getFilesizes() { return filesizes; }
    public void setFilesizes(String filesizes) { this.filesizes = filesizes; }
}
