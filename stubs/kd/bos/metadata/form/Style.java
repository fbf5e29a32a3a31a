// Stand-in for the platform's style of a control: its style text.
package kd.bos.metadata.form;

public class Style {
    private String style;

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }
}
