package th.go.obvivex.app.library.Object;

/**
 * One image of a slider or gallery: its position and its address.
 */
public class ImageListObject {
    private int id;
    private String img;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getImg() { return img; }
    public void setImg(String img) { this.img = img; }
}
