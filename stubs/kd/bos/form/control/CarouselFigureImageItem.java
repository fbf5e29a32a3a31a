// Stand-in for the platform's carousel image item: a name and an image URL.
package kd.bos.form.control;

public class CarouselFigureImageItem {
    private String name;
    private String url;

    public CarouselFigureImageItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
